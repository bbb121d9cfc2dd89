package ru.p5277.cip.dipex.host.functions;

import ru.p5277.cip.dipex.host.enums.EHostCode;

/**
 * Asks a device for its identity; the device answers RESP_OK with an IdentData.
 */
public class HostFunctIdent extends HostFunction {
    public HostFunctIdent() {
        super(EHostCode.FUNC_IDENT, new byte[0]);
    }
}

package ru.p5277.cip.dipex.host.functions;

import ru.p5277.cip.dipex.host.enums.EHostCode;

/**
 * A device's reply: its result code and the data that follows it.
 */
public class HostResponse extends HostFunction {
    public HostResponse(EHostCode _code, byte[] _data) {
        super(_code, _data);
    }
}

package ru.p5277.cip.dipex.host.functions;

import c5277_interfaces.Utils;
import ru.p5277.cip.dipex.host.enums.EHostCode;

/**
 * What a host packet carries: its code and the data after it.
 */
public abstract class HostFunction {
    protected final EHostCode code;
    protected final byte[] data;

    protected HostFunction(EHostCode _code, byte[] _data) {
        code = _code;
        data = _data;
    }

    public EHostCode getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return code + " " + Utils.printHexBinary(data);
    }
}

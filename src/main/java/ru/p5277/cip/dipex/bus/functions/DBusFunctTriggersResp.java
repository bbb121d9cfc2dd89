package ru.p5277.cip.dipex.bus.functions;

import ru.p5277.cip.dipex.bus.enums.EDBusCode;

import java.nio.ByteBuffer;

/**
 * The device's triggers block, as asked for by its size. The getters read it in order, big-endian. A trigger
 * is laid out as DBusFunctTriggersSet writes it.
 */
public class DBusFunctTriggersResp extends DBusFunction {
    private final ByteBuffer reader;

    public DBusFunctTriggersResp(byte[] _body) {
        super(EDBusCode.RESP_TRIGGERS, _body);
        reader = ByteBuffer.wrap(_body);
    }

    public byte getByte() {
        return reader.get();
    }

    public short getShort() {
        return reader.getShort();
    }

    public long getLong() {
        return reader.getLong();
    }

    /**
     * Two bytes: the whole part, then the hundredths with bit 7 the sign; 0x17, 0x85 is -23.05.
     */
    public Float getSdnf() {
        int whole = reader.get() & 0xFF;
        int fraction = reader.get() & 0xFF;
        Float result = (whole * 100 + (fraction & 0x7F)) / 100f * ((0 == (fraction & 0x80)) ? 1 : -1);
        return result;
    }
}

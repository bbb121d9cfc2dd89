package ru.p5277.cip.dipex.bus.functions;

import ru.p5277.cip.dipex.bus.enums.EDBusCode;

import java.nio.ByteBuffer;

/**
 * A whole triggers block to store on the device, written in order, big-endian; the bytes not written stay 0,
 * so the first unused trigger's UID 0 ends the list. Putting more than the block holds throws. A trigger:
 * UID (8), EEventMeasureType id (1), measure number (1), condition | value size << 4 (1), channel - 1 << 4 |
 * command id (1), value (its EVarType's size).
 */
public class DBusFunctTriggersSet extends DBusFunction {
    private final ByteBuffer writer;

    public DBusFunctTriggersSet(int _size) {
        super(EDBusCode.TRIGGERS_SET, new byte[_size]);
        writer = ByteBuffer.wrap(body);
    }

    public void putByte(byte _value) {
        writer.put(_value);
    }

    public void putShort(int _value) {
        writer.putShort((short) _value);
    }

    public void putLong(long _value) {
        writer.putLong(_value);
    }

    /**
     * Rounds to hundredths: -1.25 gives 0x01, 0x99.
     */
    public void putSdnf(float _value) {
        int hundredths = Math.round(Math.abs(_value) * 100);
        writer.put((byte) (hundredths / 100));
        writer.put((byte) ((0 > _value ? 0x80 : 0) | hundredths % 100));
    }
}

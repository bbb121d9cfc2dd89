package ru.p5277.cip.bus5277;

/**
 * A frame body, or a part of one: a reader over data[offset, offset + length) that hands out its fields in
 * order, big-endian. Reading past the end throws.
 */
public class BodyRaw {
    protected final byte[] data;
    protected final int offset;
    protected final int length;
    protected int pos = 0;

    public BodyRaw(byte[] _data, int _offset, int _length) {
        data = _data;
        offset = _offset;
        length = _length;
    }

    /**
     * The next _size bytes as a big-endian unsigned number.
     */
    private long next(int _size) {
        if (pos + _size > length) {
            throw new IndexOutOfBoundsException("Body of " + length + " bytes has no " + _size + " bytes at " + pos);
        }
        long result = 0;
        for (int i = 0; i < _size; i++) {
            result = (result << 8) | (data[offset + pos++] & 0xff);
        }
        return result;
    }

    public int getByte() {
        return (int) next(1);
    }

    public int getWord() {
        return (int) next(2);
    }

    public int getInt() {
        return (int) next(4);
    }

    /**
     * Two bytes: the whole part, then the hundredths with bit 7 the sign (0x17 0x85 is -23.05); FF FF is no
     * value (null).
     */
    public Float getSdnf() {
        int whole = getByte();
        int fraction = getByte();
        Float result = null;
        if (0xff != whole || 0xff != fraction) {
            result = (whole * 100 + (fraction & 0x7f)) / 100f * (0 == (fraction & 0x80) ? 1 : -1);
        }
        return result;
    }

    /**
     * The device's uptime: five bytes, big-endian.
     */
    public long getUptime() {
        return next(5);
    }

    public byte[] getPart(int _size) {
        next(_size);
        byte[] result = new byte[_size];
        System.arraycopy(data, offset + pos - _size, result, 0, _size);
        return result;
    }

    public boolean isEmpty() {
        return pos >= length;
    }

    /**
     * The whole range, whatever has been read.
     */
    public byte[] getData() {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }
}

package ru.p5277.cip.bus5277;

/**
 * Body of a DATA_READ request: offset and length of the data to read, a byte each. The reply holds the
 * device's uptime (five bytes), then the data.
 */
public class BodyData extends BodyRaw {
    public BodyData(int _offset, int _length) {
        super(new byte[] {(byte) _offset, (byte) _length}, 0, 2);
    }
}

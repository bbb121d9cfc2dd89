package ru.p5277.cip.bus5277;

/**
 * Body of an INFO reply, 32 bytes: bus address (1), device type id (2), serial number (8), PCB version in
 * tenths (1), firmware version in tenths (1), then 19 reserved bytes.
 */
public class BodyInfo extends BodyRaw {
    public static final int SIZE = 32;

    private final int busAddr;
    private final int devTypeId;
    private final long serial;
    private final int pcbVersion;
    private final int fwVersion;

    public BodyInfo(byte[] _data, int _offset) {
        super(_data, _offset, _data.length - _offset);
        busAddr = getByte();
        devTypeId = getWord();
        serial = ((long) getInt() << 32) | (getInt() & 0xffffffffL);
        pcbVersion = getByte();
        fwVersion = getByte();
    }

    public int getBusAddr() {
        return busAddr;
    }

    public int getDevTypeId() {
        return devTypeId;
    }

    public long getSerial() {
        return serial;
    }

    public int getPcbVersion() {
        return pcbVersion;
    }

    public int getFwVersion() {
        return fwVersion;
    }
}

package ru.p5277.cip.bus5277;

/**
 * Body of a SETTINGS_WRITE request: the offset in the settings block (a byte), then the bytes to write there.
 */
public class BodySettingsWrite extends BodyRaw {
    public BodySettingsWrite(int _offset, byte[] _data) {
        super(join(_offset, _data), 0, 1 + _data.length);
    }

    private static byte[] join(int _offset, byte[] _data) {
        byte[] result = new byte[1 + _data.length];
        result[0] = (byte) _offset;
        System.arraycopy(_data, 0, result, 1, _data.length);
        return result;
    }
}

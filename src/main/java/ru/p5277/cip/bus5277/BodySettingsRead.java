package ru.p5277.cip.bus5277;

/**
 * Body of a SETTINGS_READ request: offset and length of the settings block to read, a byte each.
 */
public class BodySettingsRead extends BodyRaw {
    public BodySettingsRead(int _offset, int _length) {
        super(new byte[] {(byte) _offset, (byte) _length}, 0, 2);
    }
}

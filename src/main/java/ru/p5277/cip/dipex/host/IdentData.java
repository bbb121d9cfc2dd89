package ru.p5277.cip.dipex.host;

import c5277_interfaces.Utils;

import java.nio.ByteBuffer;

/**
 * A device's identity: its UID, 8 bytes big-endian, then the same 8 bytes again. A device keeps two copies so
 * that a UID read while it was being written, or garbled on the way, is seen: the copies then differ.
 */
public class IdentData {
    public static final int SIZE = 16;

    private final long uid;
    private final long copy;

    public IdentData(byte[] _data, int _offset) {
        ByteBuffer bb = ByteBuffer.wrap(_data, _offset, SIZE);
        uid = bb.getLong();
        copy = bb.getLong();
    }

    public boolean isEqual() {
        return uid == copy;
    }

    public long getUId() {
        return uid;
    }

    @Override
    public String toString() {
        return "uid " + Utils.Long2Hex(uid) + (isEqual() ? "" : " copy " + Utils.Long2Hex(copy));
    }
}

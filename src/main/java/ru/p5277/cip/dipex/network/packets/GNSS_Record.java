package ru.p5277.cip.dipex.network.packets;

import java.nio.ByteBuffer;

/**
 * A GNSS fix within an InfoPacket, big-endian:
 * <pre>
 * offset size
 *  0     1    GPS satellites in view
 *  1     1    GLONASS satellites in view
 *  2     1    satellites used
 *  3     4    UTC time of the fix, seconds since 1970
 *  7     4    latitude, millionths of a degree, signed
 * 11     4    longitude, the same
 * 15     2    altitude, metres, signed
 * 17     2    speed, km/h
 * 19     2    course, degrees
 * </pre>
 */
public class GNSS_Record {
    public static final int SIZE = 21;

    private final int gpsSatInView;
    private final int glnSatInView;
    private final int satUsedOf;
    private final long timestamp;
    private final double latitude;
    private final double longitude;
    private final int altitude;
    private final int speed;
    private final int course;

    public GNSS_Record(ByteBuffer _bb) {
        gpsSatInView = _bb.get() & 0xFF;
        glnSatInView = _bb.get() & 0xFF;
        satUsedOf = _bb.get() & 0xFF;
        timestamp = _bb.getInt() & 0xFFFFFFFFL;
        latitude = _bb.getInt() / 1e6;
        longitude = _bb.getInt() / 1e6;
        altitude = _bb.getShort();
        speed = _bb.getShort() & 0xFFFF;
        course = _bb.getShort() & 0xFFFF;
    }

    public int getGpsSatInView() {
        return gpsSatInView;
    }

    public int getGlnSatInView() {
        return glnSatInView;
    }

    public int getSatUsedOf() {
        return satUsedOf;
    }

    /**
     * Seconds since 1970, UTC.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAltitude() {
        return altitude;
    }

    public int getSpeed() {
        return speed;
    }

    public int getCourse() {
        return course;
    }
}

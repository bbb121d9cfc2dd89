package ru.p5277.cip.dipex.network.packets;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * What a tracker sends over GPRS, big-endian:
 * <pre>
 * offset size
 *  0     8    IMSI, BCD: a 0 nibble, then the 15 digits
 *  8     8    IMEI, the same
 * 16     1    GPRS period, in units of 30 s
 * 17     1    GNSS period, in units of 30 s
 * 18     1    ports: bit 0 port 1, bit 1 port 2
 * 19     1    temperature, degrees C, signed
 * 20     21   a GNSS_Record, only when the tracker has a fix (41 bytes in all, else 20)
 * </pre>
 */
public class InfoPacket extends Packet {
    public static final int SIZE = 20;

    private final String imsi;
    private final String imei;
    private final int gprsPeriod;
    private final int gnssPeriod;
    private final int ports;
    private final int temp;
    private final GNSS_Record gnssRecord;

    public InfoPacket(byte[] _data) throws ParseException {
        super(_data);
        if (SIZE != length && SIZE + GNSS_Record.SIZE != length) {
            throw new ParseException("Wrong info packet size " + length, 0);
        }
        imsi = Utils.printHexBinary(_data, 0, 8).substring(1);
        imei = Utils.printHexBinary(_data, 8, 8).substring(1);
        ByteBuffer bb = ByteBuffer.wrap(_data, 16, length - 16);
        gprsPeriod = bb.get() & 0xFF;
        gnssPeriod = bb.get() & 0xFF;
        ports = bb.get() & 0xFF;
        temp = bb.get();
        gnssRecord = bb.hasRemaining() ? new GNSS_Record(bb) : null;
    }

    public String getIMSI() {
        return imsi;
    }

    public String getIMEI() {
        return imei;
    }

    public int getGprsPeriod() {
        return gprsPeriod;
    }

    public int getGnssPeriod() {
        return gnssPeriod;
    }

    public boolean getPort1() {
        return 0 != (ports & 0x01);
    }

    public boolean getPort2() {
        return 0 != (ports & 0x02);
    }

    public int getTemp() {
        return temp;
    }

    public GNSS_Record get_gnss_record() {
        return gnssRecord;
    }
}

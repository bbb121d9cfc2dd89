/*
 * Polls a water leak sensor over a bus interface using short request frames whose last two bytes
 * carry a checksum from Utils.CRC16. init reads and range-checks the bus address from the
 * interface parameters. inquire and touch both use that address and the interface stored by init,
 * so init must succeed first. inquire checks the reply's address, function byte and checksum, then
 * writes the alarm state and conductivity into the caller's measure map. touch sends a different
 * request and reports whether the device's history count is non-zero; exec answers UNSUPPORTED and
 * info throws.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class x0001x000d_5277_waterleaksensor extends DeviceESInstance {

    // адрес устройства
    private Integer addr = null;

    public x0001x000d_5277_waterleaksensor(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        this.version = "1.4";
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = EProcResult.FAULT;
        this.iface = _iface;
        this.params = _params;
        try {
            // A missing or non-numeric value makes parseInt throw, which is logged; an
            // out-of-range number leaves FAULT without a log entry.
            this.addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if (this.addr >= 0 && this.addr <= 255) {
                result = EProcResult.OK;
            }
        } catch (Exception ex) {
            this.log(ELogType.ERR, "absent bus addr parameter");
        }
        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        EProcResult result;
        try {
            // The two trailing 0xFF bytes are placeholders that the CRC of the first six bytes
            // overwrites; byteValue turns 255 into -1, which is the same byte on the wire.
            byte[] reqData = new byte[]{this.addr.byteValue(), 0x03, 0x00, 0x00, 0x00, 0x09, (byte) 0xFF, (byte) 0xFF};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            this.getCurrentTimeMillis();
            Packet reqPacket = new Packet(reqData, reqData.length);
            Packet respPacket = this.iface.communicate(reqPacket, 15, false);
            if (EProcResult.OK == respPacket.getResult()) {
                result = EProcResult.INVALID_DATA;
                // Bytes are masked with 0xFF so they compare as unsigned values, e.g. a reply byte
                // 0xC8 matches address 200 rather than -56.
                if ((0 == this.addr || (respPacket.getData()[0] & 0xFF) == this.addr) && (respPacket.getData()[1] & 0xFF) == 0x03) {
                    // The CRC covers every byte but the last two and is compared byte by byte; a
                    // mismatch leaves the result as INVALID_DATA.
                    crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);
                    // если контольная сумма совпала
                    if (crc[0] == respPacket.getData()[respPacket.getLength() - 2] && crc[1] == respPacket.getData()[respPacket.getLength() - 1]) {
                        // Byte 5 becomes an unsigned decimal string, e.g. 0x0C gives "12".
                        this.fwVersion = Integer.toString(respPacket.getData()[5] & 0xFF);
                        // Three zero bytes ahead of the five data bytes fill the eight bytes
                        // getLong reads big-endian, e.g. data 00 00 00 01 02 reads as 258.
                        ByteBuffer bb = ByteBuffer.allocate(8);
                        bb.put((byte) 0);
                        bb.put((byte) 0);
                        bb.put((byte) 0);
                        bb.put(respPacket.getData(), 6, 5);
                        bb.flip();
                        // 5-байтное значение со смещения 6, не используется
                        bb.getLong();
                        // A status byte other than 0x01 or 0x02 leaves null, and that null is
                        // still stored under IS_ALARM.
                        Boolean isAlarm = null;
                        if (0x01 == (respPacket.getData()[11] & 0xFF)) {
                            isAlarm = false;
                        } else if (0x02 == (respPacket.getData()[11] & 0xFF)) {
                            isAlarm = true;
                        }
                        // Raw unsigned byte, so conductivity stays within 0..255.
                        int conduction = respPacket.getData()[12] & 0xFF;
                        _measures.put(EMeasureType.IS_ALARM.getId(), isAlarm);
                        _measures.put(EMeasureType.CONDUCTIVITY.getId(), conduction);
                        result = EProcResult.OK;
                    }
                }
            } else {
                // Transport failures are passed back unchanged instead of being reported as
                // INVALID_DATA.
                result = respPacket.getResult();
            }
        } catch (Exception ex) {
            // Also catches a null addr when init never set it, and replies too short for the fixed
            // byte offsets.
            this.log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public boolean touch() {
        boolean result = false;
        try {
            // Same framing as inquire: CRC over the first two bytes fills the last two.
            byte[] reqData = new byte[]{this.addr.byteValue(), 0x07, (byte) 0xFF, (byte) 0xFF};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            Packet reqPacket = new Packet(reqData, reqData.length);
            Packet respPacket = this.iface.communicate(reqPacket, 4, true);
            if (EProcResult.OK == respPacket.getResult()) {
                if (0 == this.addr || (respPacket.getData()[0] & 0xFF) == this.addr) {
                    crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);
                    // если контольная сумма совпала
                    if (crc[0] == respPacket.getData()[respPacket.getLength() - 2] && crc[1] == respPacket.getData()[respPacket.getLength() - 1]) {
                        // The second reply byte is the history count, e.g. 0x05 returns true and
                        // logs it, 0x00 returns false.
                        final int historySize = respPacket.getData()[1] & 0xFF;
                        result = 0 != historySize;
                        if (result) {
                            this.log(",exstrascan, history size:" + Integer.toString(historySize));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and touch returns false.
            this.log(ELogType.ERR, ex);
        }
        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

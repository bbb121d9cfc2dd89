/*
 * Polls a bus-addressed hygrometer through a shared interface. init reads the bus address from the
 * interface parameters and must succeed before inquire or touch, which build their requests from
 * it. Each request ends with a CRC over all but its last two bytes, written into those two bytes.
 * A reply is accepted only if its address matches (unless the configured address is 0), its
 * function code matches where checked, and its trailing CRC matches. inquire turns one reply into
 * alarm, conductivity, temperature and humidity measures, touch reports whether the device holds
 * history, and exec and info do no device work.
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

public class x0001x0010_5277_hygrometer extends DeviceESInstance {

    /**
     * Stays null until init parses it, so inquire and touch end in their catch blocks if called
     * first.
     */
    private Integer addr;

    public x0001x0010_5277_hygrometer(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);

        version = "0.1.1";
        addr = null;
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = EProcResult.OK;
        iface = _iface;
        params = _params;
        try {
            // A missing or non-numeric parameter makes parseInt throw, which the catch turns into
            // FAULT. An out-of-range value is still stored in addr even though FAULT is returned.
            addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if (addr < 0 || addr > 247) {
                log(ELogType.ERR, "absent bus addr parameter");
                result = EProcResult.FAULT;
            }

        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        EProcResult result;
        try {
            // Read request: address, function 0x03, start 0x0000, count 0x000d, then two
            // placeholder bytes that the CRC below overwrites.
            byte[] reqData = {addr.byteValue(), 0x03, 0x00, 0x00, 0x00, 0x0d, (byte) 0xff, (byte) 0xff};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            getCurrentTimeMillis();
            Packet reqv_bp = new Packet(reqData, reqData.length);
            // 19 matches the parsed layout: fields reach index 16, followed by the two CRC bytes
            // at 17 and 18.
            Packet respBp = iface.communicate(reqv_bp, 19, false);
            if (EProcResult.OK == respBp.getResult()) {
                // Preset so that any failed address, function or CRC check below leaves
                // INVALID_DATA; only a complete parse reaches OK.
                result = EProcResult.INVALID_DATA;
                // A configured address of 0 accepts a reply from any address.
                if (0 == addr || (respBp.getData()[0] & 0xff) == (addr & 0xff)) {
                    if ((respBp.getData()[1] & 0xff) == 0x03) {
                        crc = Utils.CRC16(respBp.getData(), 0, respBp.getLength() - 2);
                        if ((crc[0] == respBp.getData()[respBp.getLength() - 2]) && (crc[1] == respBp.getData()[respBp.getLength() - 1])) {
                            // TODO: validate the obtained result in some measure (verify that the device is working normally)
                            fwVersion = Integer.toString(respBp.getData()[5] & 0xff);

                            ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
                            bb.put((byte) 0);
                            bb.put((byte) 0);
                            bb.put((byte) 0);
                            bb.put(respBp.getData(), 6, 5);
                            bb.flip();//need flip 
                            bb.getLong();

                            boolean is_alert = false;
                            // Byte 11 is 1 for no alarm and 2 for alarm; any other value also
                            // reports false.
                            if (1 == (respBp.getData()[11] & 0xff)) {
                                is_alert = false;
                            } else if (2 == (respBp.getData()[11] & 0xff)) {
                                is_alert = true;
                            }
                            _measures.put(EMeasureType.IS_ALARM.getId(), is_alert);

                            _measures.put(EMeasureType.CONDUCTIVITY.getId(), respBp.getData()[12] & 0xff);
                            // integer part plus hundredths; bit 7 of the fraction byte is the sign, 0xff in the integer byte marks no value
                            if ((respBp.getData()[13] & 0xff) != 0xff) {
                                int whole = respBp.getData()[13] & 0xff;
                                int fraction = respBp.getData()[14] & 0xff;
                                // Example: whole 23 and fraction 0x85 give 23 + 5/100, and the set
                                // sign bit makes it -23.05.
                                float temp = (whole + (fraction & 0x7f) / 100f) * ((0 == (fraction & 0x80)) ? 1 : -1);
                                _measures.put(EMeasureType.TEMPERATURE.getId(), temp);
                            }
                            if ((respBp.getData()[15] & 0xff) != 0xff) {
                                int whole = respBp.getData()[15] & 0xff;
                                int fraction = respBp.getData()[16] & 0xff;
                                // Example: whole 45 and fraction 0x32 give 45.50. A 0xff integer
                                // byte leaves no humidity entry in _measures.
                                float humidity = (whole + (fraction & 0x7f) / 100f) * ((0 == (fraction & 0x80)) ? 1 : -1);
                                _measures.put(EMeasureType.RELATIVE_HUMIDITY.getId(), humidity);
                            }
                            result = EProcResult.OK;

                        }

                    }
                }
            } else {
                // Transport failures pass the interface's own result code through unchanged.
                result = respBp.getResult();
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;

    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        EProcResult result = EProcResult.UNSUPPORTED;

        return result;
    }

    @Override
    public boolean touch() {
        boolean result = false;
        try {
            // Function 0x07 request with two CRC placeholder bytes; the 4-byte reply is address,
            // history size and CRC.
            byte[] reqData = {addr.byteValue(), 0x07, (byte) 0xff, (byte) 0xff};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            Packet reqvBp = new Packet(reqData, reqData.length);
            Packet respBp = iface.communicate(reqvBp, 4, true);
            if (EProcResult.OK == respBp.getResult()) {
                if (0 == addr || (respBp.getData()[0] & 0xff) == (addr & 0xff)) {
                    crc = Utils.CRC16(respBp.getData(), 0, respBp.getLength() - 2);
                    if ((crc[0] == respBp.getData()[respBp.getLength() - 2]) && (crc[1] == respBp.getData()[respBp.getLength() - 1])) {
                        int historySize = respBp.getData()[1] & 0xff;
                        // Any failed check or exception also leaves false, so false does not
                        // distinguish an empty history from a missing reply.
                        result = (0 != historySize);
                        if (result) {
                            log(",exstrascan, history size:" + Integer.toString(historySize));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
        }
        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        // Callers get an exception here rather than an EProcResult code.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

/*
 * Drives a display device on the 5277 bus with two channels and handles its configuration. Channel
 * 1 takes power-style commands, and channel 2 takes up to two lines of ASCII text, both passed on
 * to the inherited exec overload. getConfiguration sends INFO and then SETTINGS_READ, and turns
 * the replies into records keyed 0 to 2. setConfiguration reads the same keys: it changes the
 * address first and then writes the settings, using the inherited iface and addr. Incoming data
 * parsing does nothing, and RS-485 polling returns UNSUPPORTED.
 */
package root;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;
import java.util.Scanner;

import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.BodySettingsRead;
import ru.p5277.cip.bus5277.BodySettingsWrite;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x0022_5277_lcd_wh1602 extends Bus5277DeviceInstance {

    public x0001x0022_5277_lcd_wh1602(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 2);
        version = "0.2";
    }

    @Override
    protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {

        if (1 == _channelNum) {
            // Only the listed command types are allowed on channel 1; the inherited overload
            // checks the command against them and sends it.
            return exec(_command, _channelNum, _param, 3, new ECommandType[] {ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH, ECommandType.INC_POWER, ECommandType.DEC_POWER, ECommandType.SET_POWER});
        } else if (2 == _channelNum) {
            try {
                EProcResult result = EProcResult.OK;
                byte[] param = new byte[3];
                // Control sequence sent before the text lines
                param[0] = (byte) 0xff;
                param[1] = (byte) 0xff;
                param[2] = (byte) 0x00;
                // This packet is always sent first, even when the text is empty. Its result is
                // overwritten by each later send, so the method returns the status of the last
                // packet sent.
                result = exec(_command, _channelNum, param, 3, new ECommandType[] {ECommandType.SET_VALUE});
                // Parse input
                Scanner scan = new Scanner(new String(_param, "ASCII"));
                if (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    if (!line.isEmpty()) {
                        byte[] lineBytes = line.getBytes("ASCII");
                        // The payload is two leading bytes plus at most 16 characters. For
                        // example, a 20-character line gives an 18-byte array and its last 4
                        // characters are dropped.
                        param = new byte[2 + (lineBytes.length > 16 ? 16 : lineBytes.length)];
                        param[0] = 0;
                        // The second byte is 0 for the first text line and 1 for the second.
                        param[1] = 0;
                        System.arraycopy(lineBytes, 0, param, 2, param.length - 2);
                        result = exec(_command, _channelNum, param, 3, new ECommandType[] {ECommandType.SET_VALUE});
                    }
                }
                if (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    if (!line.isEmpty()) {
                        byte[] lineBytes = line.getBytes("ASCII");
                        param = new byte[2 + (lineBytes.length > 16 ? 16 : lineBytes.length)];
                        param[0] = 0;
                        param[1] = 1;
                        System.arraycopy(lineBytes, 0, param, 2, param.length - 2);
                        result = exec(_command, _channelNum, param, 3, new ECommandType[] {ECommandType.SET_VALUE});
                    }
                }
                scan.close();
                return result;

            } catch (Exception ex) {
                return EProcResult.INVALID_DATA;
            }
        }

        // Channels other than 1 and 2 are rejected without any bus traffic.
        return EProcResult.UNSUPPORTED;
    }

    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {

        // This stays INVALID_DATA when a reply is neither OK nor NO_ANSWER.
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            Bus5277Packet respB5p;
            respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO, addr), 36, 20, false);
            if (EResp.OK == respB5p.getResp()) {
                BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);
                // Reading settings
                respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_READ, addr, new BodySettingsRead(0, 2)), 8, 20, false);
                if (EResp.OK == respB5p.getResp()) {
                    BodyRaw br = respB5p.getBody();
                    // Masking with 0xff reads the byte as unsigned, so a raw -1 becomes 255, which
                    // fits the 0-255 pattern below.
                    int defaultBright = br.getByte() & 0xff;
                    int showMessageTime = br.getByte() & 0xff;

                    // Keys 0, 1 and 2 must match the keys setConfiguration reads back.
                    _records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang), Integer.toString(bi.getBusAddr()), "\\d"));
                    _records.put(1, new TextfieldCR(1, ECRName.BRIGHT.getText(_lang) + "(0-255)", Integer.toString(defaultBright), "^([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\b", false));
                    _records.put(2, new TextfieldCR(2, ECRName.SHOW_TIME.getText(_lang) + "(0-255)", Integer.toString(showMessageTime), "^([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\b", false));

                    result = EProcResult.OK;

                } else if (EResp.NO_ANSWER == respB5p.getResp()) {
                    result = EProcResult.TIMEOUT;
                }
            } else if (EResp.NO_ANSWER == respB5p.getResp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            // Exceptions, including a failed cast of the reply, are logged and reported as FAULT.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            // Setting a new Address
            int newAddr = Integer.parseInt(_records.get(0).getValue());
            // The address packet is sent only when the value changed. NO_ANSWER returns TIMEOUT
            // and any other non-OK reply returns INVALID_DATA before the settings are written.
            if (newAddr != addr) {
                result = EProcResult.INVALID_DATA;
                // The cast keeps only the low 8 bits, so 300 would be sent as 44.
                BodyRaw body = new BodyRaw(new byte[] {(byte) newAddr}, 0, 1);
                Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.ADDR_SET, addr, body), 4, 20, false);
                if (EResp.NO_ANSWER == respB5p.getResp()) {
                    return EProcResult.TIMEOUT;
                } else if (EResp.OK != respB5p.getResp()) {
                    return result;
                }
            }

            // A missing or non-numeric record throws and ends in FAULT. Out-of-range values are
            // cast to a byte without any check.
            int defaultBright = Integer.parseInt(_records.get(1).getValue());
            int showMessageTime = Integer.parseInt(_records.get(2).getValue());

            byte[] data = new byte[]{(byte) defaultBright, (byte) showMessageTime};
            // This write passes 100 where the other calls pass 20.
            Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.SETTINGS_WRITE, addr, new BodySettingsWrite(0, data)), 4, 100, false);

            if (EResp.OK == respB5p.getResp()) {
                result = EProcResult.OK;
            } else if (EResp.NO_ANSWER == respB5p.getResp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

}

/*
 * Drives one device on the 5277 bus and reports a temperature. Incoming payloads become a
 * temperature measure, while RS485 polling and commands answer UNSUPPORTED. Reading the
 * configuration sends an INFO request and then a settings read, and fills two text records: the
 * bus address and a temperature offset. Writing the configuration first changes the address if it
 * differs, then writes the offset as two bytes. Every exchange goes through the inherited iface
 * and addr.
 */
package root;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.math.BigDecimal;
import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.BodySettingsRead;
import ru.p5277.cip.bus5277.BodySettingsWrite;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x0006_5277_ds18b20 extends Bus5277DeviceInstance {

    public x0001x0006_5277_ds18b20 (LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 2);

        version = "0.2";
    }

    @Override
    protected void dataParser (long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {
        // The whole payload is decoded by BodyRaw.getSdnf and stored under the temperature id,
        // replacing any earlier value for that key.
        BodyRaw body = new BodyRaw(_data, 0, _data.length);
        _measures.put(EMeasureType.TEMPERATURE.getId(), body.getSdnf());
    }

    @Override
    public EProcResult inquireRs485 (HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult exec (ECommandType _command, int _channel_num, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult getConfiguration (HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        // Stays INVALID_DATA when the device answers with any status other than OK or NO_ANSWER.
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO, addr), 0x24, 20, false);
            if (EResp.OK == respB5p.getResp()) {
                BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);

                // Runs only after INFO succeeds, and reads from settings position 0, where
                // setConfiguration writes its two offset bytes.
                respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_READ, addr, new BodySettingsRead(0, 2)), 0x0A, 20, false);
                if (EResp.OK == respB5p.getResp()) {
                    BodyRaw br = respB5p.getBody();
                    _records.put (0, new TextfieldCR (0,
                            ECRName.ADDRESS.getText(_lang),
                            Integer.toString(bi.getBusAddr()),
                            "\\d"));

                    // The pattern accepts an optional minus sign, a whole part from 0 to 255 and
                    // up to two decimals, such as -12.5.
                    _records.put (1, new TextfieldCR (1,
                            ECRName.TEMP_OFFSET.getText(_lang) + "1",
                            Float.toString(br.getSdnf().floatValue()),
                            "^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b"));

                    result = EProcResult.OK;
                } else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
            } else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
        } catch (Exception ex) {
            // Any exception, including a failed cast of the reply, is logged and reported as
            // FAULT.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult setConfiguration (HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            // A missing record or a non-numeric value throws and ends in FAULT.
            int newAddr = Integer.parseInt(_records.get(0).getValue());
            if (newAddr != addr.intValue()) {
                result = EProcResult.INVALID_DATA;

                BodyRaw body = new BodyRaw(new byte[] { (byte)newAddr }, 0, 1);
                Bus5277Packet respB5p = (Bus5277Packet) iface.communicate (new Bus5277Packet(EFunc.ADDR_SET, addr, body), 4, 20, false);
                // An address change that times out or is refused returns at once, so the offset is
                // not written.
                if (EResp.NO_ANSWER == respB5p.getResp()) return EProcResult.TIMEOUT;
                else if (EResp.OK != respB5p.getResp()) return result;
            }

            byte[] data = new byte[2];
            float float_value = Float.parseFloat(_records.get(1).getValue());
            // The magnitude is rounded to hundredths. For example, -1.25 gives 125.
            int value = new BigDecimal(Math.abs(float_value) * 100).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            // The first byte holds the whole part: 125 / 100 = 1.
            data[0] = (byte)(value / 100);
            // The second byte holds the hundredths, with 0x80 marking a negative value. For -1.25
            // this is 0x80 | 25 = 0x99.
            data[1] = (byte)((float_value >= 0 ? 0x00 : 0x80) | value % 100);

            Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_WRITE, addr, new BodySettingsWrite(0, data)), 4, 20, false);

            // The reply status maps the same way as in getConfiguration.
            if (EResp.OK == respB5p.getResp()) result = EProcResult.OK;
            else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
        } catch (Exception ex) {
            log (ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }
}

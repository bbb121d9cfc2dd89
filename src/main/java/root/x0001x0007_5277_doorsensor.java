/*
 * Driver for a two-channel bus device. It turns each incoming data byte into a per-channel state
 * with lock and unlock timestamps, and it reads and writes the device's bus address and
 * channel-use mask through the shared bus interface. The state fields keep their values between
 * dataParser calls, so a timestamp only moves when a channel's bit changes. getConfiguration sends
 * INFO and then SETTINGS_READ. setConfiguration sends ADDR_SET only when the address differs, and
 * then sends SETTINGS_WRITE. RS-485 inquiry and command execution both answer UNSUPPORTED.
 */
package root;

import c5277_configuration.ChoiceboxCR;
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

public class x0001x0007_5277_doorsensor extends Bus5277DeviceInstance {
    /**
     * Labels for the channel-use choicebox, keyed by mask value: bit 0 is channel 1 and bit 1 is
     * channel 2, so 3 means both channels.
     */
    private HashMap <Integer, String> items_en = new HashMap <Integer, String>();
    private HashMap <Integer, String> items_ru = new HashMap <Integer, String>();

    /**
     * Null until the first packet is parsed, so the first packet always counts as a change and
     * stamps one of the two timestamps.
     */
    private Boolean state1 = null;
    private Long unlockTime1 = null;
    private Long lockTime1 = null;

    private Boolean state2 = null;
    private Long unlockTime2 = null;
    private Long lockTime2 = null;

    public x0001x0007_5277_doorsensor(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 1);

        version = "0.2";

        items_en.put(0, "No one");
        items_en.put(1, "Channel 1");
        items_en.put(2, "Channel 2");
        items_en.put(3, "Channel 1 & 2");

        items_ru.put(0, "Ни одного");
        items_ru.put(1, "Канал 1");
        items_ru.put(2, "Канал 2");
        items_ru.put(3, "Каналы 1 и 2");
    }

    @Override
    public EProcResult inquireRs485(HashMap <Integer, Object> _measures, HashMap <Integer, Event> _events) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    protected void dataParser(long _timestamp,
                              byte[] _data,
                              HashMap <Integer, Object> _measures,
                              boolean _isEvent) {
        int octet = _data[0] & 0xff;

        // Bit 0 is channel 1, bit 1 is channel 2; the high byte of a measure key selects the channel
        boolean newState1 = (0 != (octet & 0x01));
        boolean newState2 = (0 != (octet & 0x02));

        // On a change, a set bit stamps lockTime and a clear bit stamps unlockTime; the other
        // timestamp keeps its old value, which is null if never set. For example, a first byte
        // 0x02 gives channel 1 false with unlockTime1 = ts and lockTime1 null, and channel 2 true
        // with lockTime2 = ts.
        if (null == state1 || state1.booleanValue() != newState1) {
            if (newState1)
                lockTime1 = _timestamp;
            else
                unlockTime1 = _timestamp;
            state1 = newState1;
        }

        // All three channel measures are written on every call, even when nothing changed, so
        // consumers always get the latest state and both timestamps.
        _measures.put((0x1000000 | EMeasureType.DATA_PORT.getId()), state1);
        _measures.put((0x1000000 | EMeasureType.LOCK_TIMESTAMP.getId()), lockTime1);
        _measures.put((0x1000000 | EMeasureType.UNLOCK_TIMESTAMP.getId()), unlockTime1);

        if (null == state2 || state2.booleanValue() != newState2) {
            if (newState2)
                lockTime2 = _timestamp;
            else
                unlockTime2 = _timestamp;
            state2 = newState2;
        }

        _measures.put((0x2000000 | EMeasureType.DATA_PORT.getId()), state2);
        _measures.put((0x2000000 | EMeasureType.LOCK_TIMESTAMP.getId()), lockTime2);
        _measures.put((0x2000000 | EMeasureType.UNLOCK_TIMESTAMP.getId()), unlockTime2);

        // This key has no channel prefix, so it covers the whole packet.
        _measures.put(EMeasureType.EVENT_TIMESTAMP.getId(), _timestamp);
    }

    @Override
    public EProcResult getConfiguration(HashMap <Integer, ConfigurationRecord> _records,
                                        boolean _uidAddressing,
                                        ELang _lang) {
        // Stays INVALID_DATA when a reply is neither OK nor NO_ANSWER.
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            Bus5277Packet resp_b5p = (Bus5277Packet)iface.communicate(
                                         new Bus5277Packet(EFunc.INFO, addr.intValue()), 36, 20l, false);

            if (EResp.OK == resp_b5p.getResp()) {
                BodyInfo bi = new BodyInfo(resp_b5p.getBody().getData(), 0);

                resp_b5p = (Bus5277Packet)iface.communicate(
                               new Bus5277Packet(EFunc.SETTINGS_READ, addr.intValue(),
                                                 new BodySettingsRead(0, 1)), 5, 20l, false);

                if (EResp.OK == resp_b5p.getResp()) {
                    // Only the low two bits are kept, so the value always matches a key 0–3 of the
                    // label maps.
                    int chMask = resp_b5p.getBody().getByte() & 0x03;
                    _records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang),
                                                    Integer.toString(bi.getBusAddr()), "\\d"));
                    _records.put(1, new ChoiceboxCR(1, ECRName.CHANNELS_USED.getText(_lang),
                                                    Integer.toString(chMask),
                                                    ELang.RUS == _lang ? items_ru : items_en));

                    result = EProcResult.OK;
                } else if (EResp.NO_ANSWER == resp_b5p.getResp())
                    result = EProcResult.TIMEOUT;
            } else if (EResp.NO_ANSWER == resp_b5p.getResp())
                result = EProcResult.TIMEOUT;
        } catch (Exception ex) {
            // Any exception, including a failed cast of the reply, is logged and gives FAULT.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult setConfiguration(HashMap <Integer, ConfigurationRecord> _records,
                                        boolean _uidAddressing,
                                        ELang _lang) {
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            // Record 0 must hold a decimal integer; a parse failure or a missing record ends up in
            // the catch as FAULT.
            int newAddr = Integer.parseInt(_records.get(0).getValue());

            if (newAddr != addr.intValue()) {
                result = EProcResult.INVALID_DATA;

                // The new address goes out as a single byte, so values above 255 keep only their
                // low 8 bits (300 becomes 44). The request is still sent to the current address.
                BodyRaw body = new BodyRaw(new byte[] { (byte)newAddr }, 0, 1);

                Bus5277Packet resp_b5p = (Bus5277Packet)iface.communicate(
                                             new Bus5277Packet(EFunc.ADDR_SET, addr.intValue(), body), 4, 20l, false);

                // A failed address change stops here, so the channel mask is not written.
                if (EResp.NO_ANSWER == resp_b5p.getResp())
                    return EProcResult.TIMEOUT;
                else if (EResp.OK != resp_b5p.getResp())
                    return result;
            }

            // The mask from record 1 is also sent as one byte; nothing limits it to 0–3 here.
            int chMask = Integer.parseInt(_records.get(1).getValue());

            Bus5277Packet resp_b5p = (Bus5277Packet)iface.communicate(
                                         new Bus5277Packet(EFunc.SETTINGS_WRITE, addr.intValue(),
                                                           new BodySettingsWrite(0, new byte[] { (byte)chMask })), 4, 20l, false);

            // Any other reply falls through and returns INVALID_DATA.
            if (EResp.OK == resp_b5p.getResp())
                return EProcResult.OK;
            else if (EResp.NO_ANSWER == resp_b5p.getResp())
                return EProcResult.TIMEOUT;
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }
}

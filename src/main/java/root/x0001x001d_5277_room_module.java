/*
 * Turns the device's raw payloads into numbered measures and sends each command channel to the
 * base class with the command types that channel accepts. Status payloads are read field by field
 * through one BodyRaw cursor. Event payloads are stored whole as hex, together with a timestamp in
 * seconds. RS-485 inquiry returns UNSUPPORTED.
 */
package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;

public class x0001x001d_5277_room_module extends Bus5277DeviceInstance {

    public x0001x001d_5277_room_module(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 21);
        version = "0.1";
    }

    @Override
    protected void dataParser(long _timestamp, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {
        // Each getter reads the next field, so the reads below must stay in this order.
        BodyRaw br = new BodyRaw(_data, 0, _data.length);

        if(!_isEvent) {
            _measures.put(EMeasureType.TEMPERATURE.getId(), br.getSdnf());
            _measures.put(EMeasureType.RELATIVE_HUMIDITY.getId(), br.getSdnf());

            int dimValue = br.getByte();

            _measures.put(EMeasureType.BRIGHT.getId(), dimValue);
            // ORing 0x1000000 or 0x3000000 into the CNTR_PORT id gives the dim flag and the alarm
            // flag separate keys.
            _measures.put(EMeasureType.CNTR_PORT.getId()|0x1000000, 0 != dimValue);

            int doorState = br.getByte();

            // A byte of 0xff leaves the door measure out; otherwise only bit 0 sets it.
            if(0xff != doorState) {
                _measures.put(EMeasureType.DATA_PORT.getId(), 0 != (doorState & 1));
            }

            int alarmState = br.getByte();

            if(0xff != alarmState)
                _measures.put(EMeasureType.CNTR_PORT.getId()|0x3000000, 0 != alarmState);

            int irDatasize = br.getByte();
            long eventTime = br.getUptime();
            // Eight bytes are always read, but only the first irDatasize of them are printed.
            byte[] irData = br.getPart(8);

            if(0 != irDatasize) {
                // If uptime is 6000 past eventTime and the clock reads 1,000,000, this stores 994.
                _measures.put(EMeasureType.EVENT_TIMESTAMP.getId(), (int) ((getCurrentTimeMillis() - (uptime - eventTime)) / 1000L));
                _measures.put(EMeasureType.DATAPACKET.getId(), Utils.printHexBinary(irData, 0, irDatasize));
            }
        } else { //is event
            _measures.put(EMeasureType.EVENT_TIMESTAMP.getId(), _timestamp / 1000L);
            _measures.put(EMeasureType.DATAPACKET.getId(), Utils.printHexBinary(_data));
        }
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        if(1 == _channelNum)
            return exec(_command, _channelNum, _param, 3,
                 ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH, ECommandType.INC_POWER, ECommandType.DEC_POWER, ECommandType.SET_POWER);
        else if(2 == _channelNum) {
            try {
                // Channel 2 takes ASCII hex text; any decoding failure returns INVALID_DATA.
                byte[] param = Utils.parseHexBinary(new String(_param, "ASCII"));
                return exec(_command, _channelNum, param, 3, ECommandType.SET_VALUE);
            } catch (Exception ex) {
                return EProcResult.INVALID_DATA;
            }
        }
        else if(3 == _channelNum)
            return exec(_command, _channelNum, _param, 3, ECommandType.ENABLE, ECommandType.DISABLE);

        return EProcResult.UNSUPPORTED;
    }

    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        return EProcResult.UNSUPPORTED;
    }
}

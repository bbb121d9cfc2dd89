/*
 * Operates an eight-channel solid-state relay device on the 5277 bus, building on
 * Bus5277DeviceInstance and its shared iface and addr. dataParser turns one status byte into eight
 * on/off measures, one per channel. exec hands commands to the base class with the channel count
 * and the accepted command types. getConfiguration sends an INFO request and then a settings read,
 * and exposes the bus address and two mode settings as records 0 to 2. setConfiguration reads the
 * same three records back, changes the address first if it differs, and then writes both mode
 * settings.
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
import ru.p5277.cip.bus5277.enums.E5277_RCM;
import ru.p5277.cip.bus5277.enums.E5277_RSM;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

/**
 * Модуль для твердотельного реле (исполнительного устройства)
 * Состояние 8 реле передаётся битами одного байта, каждое реле - отдельный канал
 */
public class x0001x0024_5277_solidrelayx8 extends Bus5277DeviceInstance{
    public x0001x0024_5277_solidrelayx8(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 1);
        version = "0.2";
    }//x0001x0024_5277_solidrelayx8
    
    @Override
    protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent){
        BodyRaw body = new BodyRaw(_data, 0, _data.length);
        // Only the first body byte is read; any further bytes are ignored.
        int relayStates = body.getByte();
        // Channel n comes from bit n-1 and its number goes in the top byte of the key; for
        // example, relayStates 0x05 sets channels 1 and 3 to true and the other six to false.
        _measures.put((0x01000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x01)));
        _measures.put((0x02000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x02)));
        _measures.put((0x03000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x04)));
        _measures.put((0x04000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x08)));
        _measures.put((0x05000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x10)));
        _measures.put((0x06000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x20)));
        _measures.put((0x07000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x40)));
        _measures.put((0x08000000 | EMeasureType.CNTR_PORT.getId()), (0 != (relayStates & 0x80)));
    }
    
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param){
        // Hands off to the base-class overload with channel count 8 and the four command types
        // this relay accepts.
        return exec(_command, _channelNum, _param, 8, new ECommandType[]{
                ECommandType.TURN_OFF,
                ECommandType.TURN_ON,
                ECommandType.SWITCH,
                ECommandType.SET_TIMER
        });
    }

    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events){
        // This module does no RS-485 polling, so the result is always UNSUPPORTED.
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang){
        // Stays INVALID_DATA when the device answers with anything other than OK or NO_ANSWER.
        EProcResult result = EProcResult.INVALID_DATA;
        try{
            Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
                    new Bus5277Packet(EFunc.INFO, addr), 0x24, 20, false);
            if(EResp.OK == respB5p.getResp()){
                // The INFO body gives only the bus address shown in record 0.
                BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);
                // Runs only after INFO succeeds and asks for two settings bytes, control mode and
                // then start mode.
                respB5p = (Bus5277Packet)iface.communicate(
                        new Bus5277Packet(EFunc.SETTINGS_READ, addr, new BodySettingsRead(0, 2)), 7, 20, false);
                if(EResp.OK == respB5p.getResp()){
                    BodyRaw br = respB5p.getBody();
                    // Only the low three bits are kept, so the ids range from 0 to 7; for example,
                    // a byte of 0x0A gives 2.
                    int rcmId = br.getByte() & 0x07;
                    int rsmId = br.getByte() & 0x07;
                    // Keys 0, 1 and 2 must match the keys that setConfiguration reads.
                    _records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang),
                            Integer.toString(bi.getBusAddr()), "\\d"));
                    _records.put(1, new ChoiceboxCR(1, ECRName.CONTROL_MODE.getText(_lang),
                            Integer.toString(rcmId), E5277_RCM.fill(_lang)));
                    _records.put(2, new ChoiceboxCR(2, ECRName.START_MODE.getText(_lang),
                            Integer.toString(rsmId), E5277_RSM.fill(_lang)));
                    result = EProcResult.OK;
                }else if(EResp.NO_ANSWER == respB5p.getResp()){
                    result = EProcResult.TIMEOUT;
                }
            }else if(EResp.NO_ANSWER == respB5p.getResp()){
                result = EProcResult.TIMEOUT;
            }
        }catch(Exception ex){
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }//getConfiguration

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang){
        EProcResult result = EProcResult.INVALID_DATA;
        try{
            // A missing record or a non-numeric value throws here and ends as FAULT.
            int newAddr = Integer.parseInt(_records.get(0).getValue());
            // The address change is sent to the current address, and only when the value differs.
            if(newAddr != addr){
                result = EProcResult.INVALID_DATA;
                // The cast keeps the low eight bits, so 300 would be sent as 44.
                BodyRaw body = new BodyRaw(new byte[]{(byte)newAddr}, 0, 1);
                Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
                        new Bus5277Packet(EFunc.ADDR_SET, addr, body), 4, 20, false);
                if(EResp.NO_ANSWER == respB5p.getResp()){
                    // Returning early means the mode settings are not written when the address
                    // change fails.
                    return EProcResult.TIMEOUT;
                }else if(EResp.OK != respB5p.getResp()){
                    return result;
                }
            }
            int rcmId = Integer.parseInt(_records.get(1).getValue());
            int rsmId = Integer.parseInt(_records.get(2).getValue());
            // Written in the same order as the read, control mode then start mode.
            byte data[] = {(byte)rcmId, (byte)rsmId};
            Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
                        new Bus5277Packet(EFunc.SETTINGS_WRITE, addr,
                                new BodySettingsWrite(0, data)), 4, 20, false);
            if(EResp.OK == respB5p.getResp()){
                result = EProcResult.OK;
            }else if(EResp.NO_ANSWER == respB5p.getResp()){
                result = EProcResult.TIMEOUT;
            }
        }catch(Exception ex){
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }//setConfiguration
}//x0001x0024_5277_solidrelayx8

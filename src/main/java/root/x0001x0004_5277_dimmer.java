/*
 * Driver for a dimmer on the 5277 bus. It turns measure replies and event payloads into entries in
 * a measure map, and passes power commands to the inherited exec overload. It reads the bus
 * address and six settings bytes into configuration records keyed 0 to 6, and writes them back
 * from the same keys. getConfiguration sends INFO and then SETTINGS_READ. setConfiguration may
 * send ADDR_SET first and then sends one SETTINGS_WRITE with the bytes in the order they were
 * read.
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
import ru.p5277.cip.bus5277.enums.E5277_PM;
import ru.p5277.cip.bus5277.enums.E5277_RBT;
import ru.p5277.cip.bus5277.enums.E5277_RCM;
import ru.p5277.cip.bus5277.enums.E5277_RSM;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x0004_5277_dimmer extends Bus5277DeviceInstance {
    
    private static final int TRIGGERS_QNT = 0;
    
    public x0001x0004_5277_dimmer(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 0x07);
        
        version = "0.3";
    }    
    
    /**
     * A measure reply holds the brightness byte, optionally followed by a port-mode byte. An event
     * holds a port-mode byte and a measure-type byte, and the remaining bytes go to eportParser.
     */
    @Override
    protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {
        BodyRaw body = new BodyRaw(_data, 0, _data.length);
        
        if (!_isEvent) { // measure request
            int dimState = body.getByte();
            // The emptiness test runs after the brightness byte is consumed, so a one-byte reply
            // reports PM_NONE.
            E5277_PM pm = body.isEmpty() ? E5277_PM.PM_NONE : E5277_PM.fromInt(body.getByte());

            // The port is reported on whenever brightness is nonzero: a brightness of 0 gives
            // false and 37 gives true.
            _measures.put(0x1000000|EMeasureType.CNTR_PORT.getId(), Boolean.valueOf(0 != dimState)); // port state
            _measures.put(EMeasureType.BRIGHT.getId(), Integer.valueOf(dimState)); // dimmer state (brightness)
            _measures.put(EMeasureType.EPORT_MODE.getId(), Integer.valueOf(pm.getId())); // port mode (DI, DIH, BUTTON)
            // eportParser gets a null measure type here, unlike the event branch, which decodes
            // one from the payload.
            eportParser(pm, null, body, _measures);
        }
        else { // event
            eportParser(E5277_PM.fromInt(body.getByte()), EMeasureType.fromInt(body.getByte() + 100), body, _measures); // measure type id is offset by 100 in EMeasureType
        }    
    }
    
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // The port argument 1 and the six power commands are handed to the inherited overload,
        // which produces the result.
        return exec(_command, _channelNum, _param, 1, new ECommandType[] {ECommandType.TURN_OFF,
                                                                          ECommandType.TURN_ON,
                                                                          ECommandType.SWITCH,
                                                                          ECommandType.INC_POWER,
                                                                          ECommandType.DEC_POWER,
                                                                          ECommandType.SET_POWER});
    }
    
    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        // Any reply that is neither OK nor NO_ANSWER leaves this INVALID_DATA in place.
        EProcResult result = EProcResult.INVALID_DATA;
        
        try {
            Bus5277Packet resp_b5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.INFO, addr.intValue()), 36, 20L, false);            
            
            if (EResp.OK == resp_b5p.getResp()) {
                // Only the bus address for record 0 is taken from the INFO reply; every other
                // record comes from the settings read below.
                BodyInfo bi = new BodyInfo(resp_b5p.getBody().getData(), 0);
                
                resp_b5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.SETTINGS_READ, addr.intValue(), new BodySettingsRead(0, 6)), 9, 20L, false);

                if (EResp.OK == resp_b5p.getResp()) { // ok
                    BodyRaw br = resp_b5p.getBody();
                    // The first three bytes keep only their low three bits, so a raw 0x0A becomes
                    // 2. The last three are masked to 0..255, so a byte read as -1 becomes 255.
                    int rcmId = br.getByte() & 0x07;
                    int rbtId = br.getByte() & 0x07;
                    int rsmId = br.getByte() & 0x07;
                    int pmId = br.getByte() & 0xff;
                    int dimDefault1 = br.getByte() & 0xff;
                    int dimDefault2 = br.getByte() & 0xff;
                    // The port-mode choices are exactly these four modes, keyed by their ids.
                    HashMap<Integer, String> epms = new HashMap<Integer, String>();
                    
                    epms.put(E5277_PM.PM_NONE.getId(), E5277_PM.PM_NONE.toString());
                    epms.put(E5277_PM.PM_DI.getId(), E5277_PM.PM_DI.toString());
                    epms.put(E5277_PM.PM_DIH.getId(), E5277_PM.PM_DIH.toString());
                    epms.put(E5277_PM.PM_BUTTON.getId(), E5277_PM.PM_BUTTON.toString());
                    
                    // The keys 0 to 6 used here are the ones setConfiguration reads back, so a map
                    // filled by this method can be passed straight to it.
                    _records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang), Integer.toString(bi.getBusAddr()), "\\d"));
                    _records.put(1, new ChoiceboxCR(1, ECRName.CONTROL_MODE.getText(_lang), Integer.toString(rcmId), E5277_RCM.fill(_lang)));
                    _records.put(2, new ChoiceboxCR(2, ECRName.BUTTONS_TYPE.getText(_lang), Integer.toString(rbtId), E5277_RBT.fill(_lang)));
                    _records.put(3, new ChoiceboxCR(3, ECRName.START_MODE.getText(_lang), Integer.toString(rsmId), E5277_RSM.fill(_lang)));                    
                    _records.put(4, new ChoiceboxCR(4, ECRName.EPORT_MODE.getText(_lang), Integer.toString(pmId), epms));
                    // If the whole value must match, this pattern admits 100 or 1 to 99, so "0"
                    // and "07" are refused.
                    _records.put(5, new TextfieldCR(5, "Dimmer default(.) value", Integer.toString(dimDefault1), "(^100)|(^[1-9][0-9]?)"));
                    _records.put(6, new TextfieldCR(6, "Dimmer default(..-) value", Integer.toString(dimDefault2), "(^100)|(^[1-9][0-9]?)"));
                    
                    result = EProcResult.OK;
                }
                else if (EResp.NO_ANSWER == resp_b5p.getResp()) { // no answer
                    result = EProcResult.TIMEOUT;
                }
            }
            else if (EResp.NO_ANSWER == resp_b5p.getResp()) { // no answer
                result = EProcResult.TIMEOUT;
            }
        }
        catch (Exception ex) {
            // A cast or I/O exception thrown by the bus calls ends up here and yields FAULT.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;
    }
    
    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result = EProcResult.INVALID_DATA;
        
        try {
            // If record 0 is missing, the resulting NullPointerException is caught below and
            // reported as FAULT. A non-numeric value does the same through NumberFormatException.
            int newAddr = Integer.parseInt(_records.get(Integer.valueOf(0)).getValue());
            
            // ADDR_SET is sent only when the value differs, so if the current address is 5 and the
            // record says "5", the method goes straight to the settings write.
            if (newAddr != addr.intValue()) {
                result = EProcResult.INVALID_DATA;
                
                // The cast keeps only the low 8 bits of the address, so 300 would be sent as 44.
                BodyRaw body = new BodyRaw(new byte[] { (byte) newAddr }, 0, 1);
                // The request goes to the address the device still answers on, before any change.
                Bus5277Packet resp_b5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.ADDR_SET, addr.intValue(), body), 0x04, 20L, false);
                    
                if (EResp.NO_ANSWER == resp_b5p.getResp()) {
                    return EProcResult.TIMEOUT; // no answer
                }
                else if (EResp.OK != resp_b5p.getResp()) {
                    return result; // address change rejected
                }
            }
            
            // Each value is narrowed to one byte, so a default of 100 stays 100, while 200 is sent
            // as the bit pattern 0xC8.
            byte rcmId = (byte) Integer.parseInt(_records.get(Integer.valueOf(1)).getValue());
            byte rbtId = (byte) Integer.parseInt(_records.get(Integer.valueOf(2)).getValue());
            byte rsmId = (byte) Integer.parseInt(_records.get(Integer.valueOf(3)).getValue());
            byte pmId = (byte) Integer.parseInt(_records.get(Integer.valueOf(4)).getValue());
            byte dimDefault1 = (byte) Integer.parseInt(_records.get(Integer.valueOf(5)).getValue());
            byte dimDefault2 = (byte) Integer.parseInt(_records.get(Integer.valueOf(6)).getValue());
            
            // The byte order matches the read order in getConfiguration: control mode, button
            // type, start mode, port mode, then the two defaults.
            byte []data = new byte[] { rcmId, rbtId, rsmId, pmId, dimDefault1, dimDefault2 };            
            // The write is addressed through addr, the same value used for the ADDR_SET request
            // above.
            Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.SETTINGS_WRITE, addr.intValue(), new BodySettingsWrite(0, data)), 0x04, 100L, false);
            
            // Replies other than OK or NO_ANSWER keep INVALID_DATA as the result.
            if (EResp.OK == respB5p.getResp()) {
                result = EProcResult.OK;
            }
            else if (EResp.NO_ANSWER == respB5p.getResp()) {
                result = EProcResult.TIMEOUT;
            }            
        }
        catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;
    }

    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

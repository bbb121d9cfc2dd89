/*
 * Decodes the device's data packets into measures, sends commands through the inherited exec
 * overload, and reads and writes a four-byte settings block over the bus. getConfiguration sends
 * an INFO request and then a SETTINGS_READ, and turns the replies into configuration records keyed
 * 0 to 4. setConfiguration reads those same keys back, sends ADDR_SET first if the address
 * changed, and then writes the four settings bytes in the same order they were read. Both methods
 * use the inherited iface and addr, and map bus replies to OK, TIMEOUT, INVALID_DATA or FAULT.
 * RS-485 inquiry is reported as UNSUPPORTED.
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
import ru.p5277.cip.bus5277.enums.E5277_CSM;
import ru.p5277.cip.bus5277.enums.E5277_PM;
import ru.p5277.cip.bus5277.enums.E5277_RCM;
import ru.p5277.cip.bus5277.enums.E5277_RSM;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x0001_5277_relay10a extends Bus5277DeviceInstance {
    private static final int    TRIGGERS_QNT = 0;
    
    public x0001x0001_5277_relay10a(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 5);
    
        version = "0.1";
    }

    @Override
    protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {

        // Fields are read in sequence: one byte of states, then temperature, then current. The
        // read order must match the packet layout.
        BodyRaw     body = new BodyRaw(_data, 0, _data.length);
        
        int         relay_states = body.getByte();
        // Only bit 0 of the state byte is used, so 0x03 gives true and 0x02 gives false.
        _measures.put(0x01000000 | EMeasureType.CNTR_PORT.getId(), !(0 == (relay_states & 0x01)));
        
        _measures.put(EMeasureType.TEMPERATURE.getId(), body.getSdnf());
        Float       current = body.getSdnf();
        // Current is truncated to one decimal place
        _measures.put(EMeasureType.CURRENT.getId(), (float)((int)(current * 10)) / 10);
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        
        // Only the four listed command types are passed to the base overload.
        return exec(_command, _channelNum, _param, 1,
                new ECommandType[] { ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH, ECommandType.SET_TIMER });
    }

    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {

        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {

        EProcResult         result = EProcResult.INVALID_DATA;

        try {
            // The reply is cast to Bus5277Packet, so a reply of another type throws and is
            // reported as FAULT.
            Bus5277Packet   respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO, addr), 36, 20, false);
            
            if(EResp.OK == respB5p.getResp()) {
                BodyInfo        bi = new BodyInfo(respB5p.getBody().getData(), 0);
                
                // This step runs only after INFO succeeded, because bi supplies the address
                // record.
                respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_READ, addr, new BodySettingsRead(0, 4)), 8, 20, false);
                if(EResp.OK == respB5p.getResp()) {
                    final BodyRaw   br = respB5p.getBody();

                    // Each byte is masked to the width of its mode field. For example, 0x0D & 0x07
                    // gives 5, and the current sensor mode keeps only 2 bits.
                    final int       rcmId = br.getByte() & 0x07;
                    final int       rsmId = br.getByte() & 0x07;
                    final int       pmId  = br.getByte() & 0xFF;
                    final int       csmId = br.getByte() & 0x03;
                    final HashMap<Integer, String>  epms = new HashMap<>();
                    epms.put(E5277_PM.PM_NONE.getId(), E5277_PM.PM_NONE.getText(_lang));
                    epms.put(E5277_PM.PM_BUTTON.getId(), E5277_PM.PM_BUTTON.getText(_lang));
                    // The DS18B20 option is offered when no device info is held or the PCB version
                    // is 12 or higher. Otherwise only NONE and BUTTON are listed.
                    if((null == info) || (info.getPcbVersion() >= 12)) {
                        epms.put(E5277_PM.PM_DS18B20.getId(), E5277_PM.PM_DS18B20.getText(_lang));
                    }

                    _records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang), Integer.toString(bi.getBusAddr()), "\\d"));
                    _records.put(1, new ChoiceboxCR(1, ECRName.CONTROL_MODE.getText(_lang), Integer.toString(rcmId),
                            E5277_RCM.fill(_lang)));
                    _records.put(2, new ChoiceboxCR(2, ECRName.START_MODE.getText(_lang), Integer.toString(rsmId),
                            E5277_RSM.fill(_lang)));
                    _records.put(3, new ChoiceboxCR(3, ECRName.EPORT_MODE.getText(_lang), Integer.toString(pmId),
                            epms));
                    _records.put(4, new ChoiceboxCR(4, ECRName.CURRENT_SENSOR_MODE.getText(_lang), Integer.toString(csmId),
                            E5277_CSM.fill(_lang)));
                    
                    // OK is set only when both replies are OK. Any other non-OK reply leaves
                    // INVALID_DATA.
                    result = EProcResult.OK;
                } else if(EResp.NO_ANSWER == respB5p.getResp()) {
                    result = EProcResult.TIMEOUT;
                }
            } else if(EResp.NO_ANSWER == respB5p.getResp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            // Every exception, including a failed packet cast, is logged and reported as
            // FAULT.
            log(ELogType.ERR, ex);

            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {

        EProcResult         result = EProcResult.INVALID_DATA;

        try {
            // A missing record or a non-numeric value throws here, and the result becomes FAULT.
            int         newAddr = Integer.parseInt(_records.get(0).getValue());

            // ADDR_SET is sent only when the address differs. If it fails, the method returns
            // early and the settings are not written.
            if(newAddr != addr) {
                result = EProcResult.INVALID_DATA;
    
                // The cast keeps only the low 8 bits, so 300 is sent as 44.
                BodyRaw     body = new BodyRaw(new byte[] { (byte)newAddr }, 0, 1);
                
                Bus5277Packet   respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.ADDR_SET, addr, body), 4, 20, false);
    
                if(EResp.NO_ANSWER == respB5p.getResp()) {
                    return EProcResult.TIMEOUT;
                } else if(EResp.OK != respB5p.getResp()) {
                    return result;
                }
            }

            // Each value is narrowed to a byte. The array order rcm, rsm, pm, csm matches the byte
            // order read in getConfiguration.
            final byte      rcmId = (byte)Integer.parseInt(_records.get(1).getValue());
            final byte      rsmId = (byte)Integer.parseInt(_records.get(2).getValue());
            final byte      pmId  = (byte)Integer.parseInt(_records.get(3).getValue());
            final byte      csmId = (byte)Integer.parseInt(_records.get(4).getValue());
            final byte[]    data = new byte[] {
                rcmId, rsmId, pmId, csmId
            };

            Bus5277Packet   respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_WRITE, addr, new BodySettingsWrite(0, data)), 4, 100, false);

            // A reply that is neither OK nor NO_ANSWER leaves INVALID_DATA.
            if(EResp.OK == respB5p.getResp()) {
                result = EProcResult.OK;
            } else if(EResp.NO_ANSWER == respB5p.getResp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            // As in getConfiguration, every exception is logged and reported as FAULT.
            log(ELogType.ERR, ex);

            result = EProcResult.FAULT;
        }

        return result;
    }
}

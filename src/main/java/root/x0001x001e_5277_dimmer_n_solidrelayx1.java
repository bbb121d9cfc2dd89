/*
 * Driver for a bus device with a dimmer channel and a relay channel. It turns state and event
 * payloads into measures and rejects power commands for the relay channel. It also reads and
 * writes the device's bus address and six-byte settings block as configuration records keyed 0 to
 * 6. getConfiguration builds those records in the same key order that setConfiguration later
 * parses, so the two methods must be changed together. All device traffic goes through the
 * inherited iface, addressed to addr.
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

/**
 * 0001x001e dimmer and solid relay driver
 */
public class x0001x001e_5277_dimmer_n_solidrelayx1 extends Bus5277DeviceInstance {

    private static final int TRIGGERS_QNT = 0;


    public x0001x001e_5277_dimmer_n_solidrelayx1(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta, 7);
        version = "0.3";
    }


    
    @Override
    protected void dataParser(
            long _uptime,
            byte[] _data,
            HashMap<Integer, Object> _measures,
            boolean _isEvent) {
        // BodyRaw reads the payload in order, and each getByte consumes the next byte, so the read
        // order below must match the device's layout.
        BodyRaw body = new BodyRaw(_data, 0, _data.length);
        if (!_isEvent) {
            int dimState = body.getByte();
            int relayState = body.getByte();
            E5277_PM pm = E5277_PM.fromInt(body.getByte());
            // The channel number sits in the top byte of the measure key. Channel 1 counts as on
            // for any nonzero dimmer level: a level of 0 gives false, and 37 gives true.
            _measures.put(EMeasureType.CNTR_PORT.getId() | 0x01_000000, (0 != dimState));
            _measures.put(EMeasureType.BRIGHT.getId(), dimState);
            // The relay is on only when bit 1 is set: a state of 0x02 or 0x03 gives true, and 0x01
            // gives false.
            _measures.put(EMeasureType.CNTR_PORT.getId() | 0x02_000000, (0 != (relayState & (1 << 1))));
            // The bytes left after the three state bytes describe the extra port, and a null event
            // type marks this as a plain state report.
            eportParser(pm, null, body, _measures);
        } else {
            // port mode, then event id (measure type is event id + 100)
            eportParser(
                    E5277_PM.fromInt(body.getByte()),
                    EMeasureType.fromInt(body.getByte() + 100),
                    body, 
                    _measures);
        }
    }
    
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Channel 2 is the relay, which has no power level, so power changes on it are refused
        // before delegating.
        if ((2 == _channelNum) && ((ECommandType.INC_POWER == _command)
                || (ECommandType.DEC_POWER == _command)
                || (ECommandType.SET_POWER == _command))) {
            return EProcResult.UNSUPPORTED;
        }
        // The remaining cases go to the inherited exec with two channels and this whitelist of
        // accepted commands.
        return exec(_command, _channelNum, _param, 2, new ECommandType[] {
            ECommandType.TURN_OFF,
            ECommandType.TURN_ON,
            ECommandType.SWITCH,
            ECommandType.INC_POWER,
            ECommandType.DEC_POWER,
            ECommandType.SET_POWER,
            ECommandType.SET_TIMER
        });
    }    
        
    
    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        // This stays INVALID_DATA when the device answers with any response other than OK or
        // NO_ANSWER.
        EProcResult result = EProcResult.INVALID_DATA;
        Bus5277Packet respB5p;
        try {
            respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO, addr.intValue()), 36, 20L, false);
            if (EResp.OK == respB5p.getResp()) {
                //analyze info
                BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);
                //get settings
                respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_READ, addr.intValue(), new BodySettingsRead(0, 6)), 9, 20L, false);
                if (EResp.OK == respB5p.getResp()) {
                    BodyRaw br = respB5p.getBody();
                    // The three mode bytes keep only their low three bits, so 0x0A reads as 2. The
                    // next three bytes are masked with 0xFF to undo sign extension, so a stored -1
                    // reads as 255.
                    int rcmId = br.getByte() & 0x07;
                    int rbtId = br.getByte() & 0x07;
                    int rsmId = br.getByte() & 0x07;
                    int pmId = br.getByte() & 0xFF;
                    int dimDefault1 = br.getByte() & 0xFF; 
                    int dimDefault2 = br.getByte() & 0xFF; 
                    // Only these four port modes are offered as choices for record 4.
                    HashMap<Integer, String> epms = new HashMap<>();
                    epms.put(E5277_PM.PM_NONE.getId(), E5277_PM.PM_NONE.getText(_lang));
                    epms.put(E5277_PM.PM_DI.getId(), E5277_PM.PM_DI.getText(_lang));
                    epms.put(E5277_PM.PM_DIH.getId(), E5277_PM.PM_DIH.getText(_lang));
                    epms.put(E5277_PM.PM_BUTTON.getId(), E5277_PM.PM_BUTTON.getText(_lang));
                    // The record keys 0 to 6 are the indices setConfiguration reads back, so
                    // adding or moving a record means changing both methods.
                    _records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang), Integer.toString(bi.getBusAddr()), "\\d"));
                    _records.put(1, new ChoiceboxCR(1, ECRName.CONTROL_MODE.getText(_lang), Integer.toString(rcmId), E5277_RCM.fill(_lang)));
                    _records.put(2, new ChoiceboxCR(2, ECRName.BUTTONS_TYPE.getText(_lang), Integer.toString(rbtId), E5277_RBT.fill(_lang)));
                    _records.put(3, new ChoiceboxCR(3, ECRName.START_MODE.getText(_lang), Integer.toString(rsmId), E5277_RSM.fill(_lang)));
                    _records.put(4, new ChoiceboxCR(4, ECRName.EPORT_MODE.getText(_lang), Integer.toString(pmId), epms));
                    _records.put(5, new TextfieldCR(5, ECRName.POWER_ON_PERC1.getText(_lang), Integer.toString(dimDefault1), "(^100)|(^[1-9][0-9]?)"));
                    _records.put(6, new TextfieldCR(6, ECRName.POWER_ON_PERC2.getText(_lang), Integer.toString(dimDefault2), "(^100)|(^[1-9][0-9]?)"));
                    result = EProcResult.OK;
                    
                } else if (EResp.NO_ANSWER == respB5p.getResp()) {
                    // A missing settings answer is reported as a timeout, the same as a missing
                    // info answer below.
                    result = EProcResult.TIMEOUT;
                }
            } else if (EResp.NO_ANSWER == respB5p.getResp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            // Any exception, including a failed cast of the reply, is logged and reported as
            // FAULT.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result = EProcResult.INVALID_DATA;
        Bus5277Packet respB5p;
        try {
            // Record 0 is compared with the current address, and the device is re-addressed only
            // when they differ. A missing record or a non-numeric value throws and ends as FAULT.
            int newAddr = Integer.parseInt(_records.get(0).getValue());
            if (newAddr != addr.intValue()) {
                result = EProcResult.INVALID_DATA;
                // The cast keeps only the low 8 bits, so 300 is sent as 44.
                BodyRaw body = new BodyRaw(new byte[]{(byte)newAddr}, 0, 1); 
                // The address change is sent to the current addr, and the method returns early
                // unless the device answers OK.
                respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.ADDR_SET, addr.intValue(), body), 4, 20L, false);
                if (EResp.NO_ANSWER == respB5p.getResp()) {
                    return EProcResult.TIMEOUT;    
                } else if (EResp.OK != respB5p.getResp()) {
                    return result;
                }
            }
            // Each record is parsed as an int and narrowed to a byte. A non-numeric value throws
            // NumberFormatException, which the catch below turns into FAULT.
            byte rcmId = (byte)Integer.parseInt(_records.get(1).getValue());
            byte rbtId = (byte)Integer.parseInt(_records.get(2).getValue());
            byte rsmId = (byte)Integer.parseInt(_records.get(3).getValue());
            byte pmId = (byte)Integer.parseInt(_records.get(4).getValue());
            byte dimDefault1 = (byte)Integer.parseInt(_records.get(5).getValue());
            byte dimDefault2 = (byte)Integer.parseInt(_records.get(6).getValue());
            // The byte order must mirror the six reads in getConfiguration, because both use the
            // same settings block starting at offset 0.
            byte[] data = new byte[] {
                rcmId,
                rbtId,
                rsmId,
                pmId,
                dimDefault1,
                dimDefault2
            };
            respB5p = (Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.SETTINGS_WRITE, addr.intValue(), new BodySettingsWrite(0, data)), 4, 100L, false);
            // Only an OK answer counts as success. A missing answer is a timeout, and any other
            // answer leaves INVALID_DATA.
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
    
    @Override
    protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Reads a concentration value from a sensor reached through the EZO packet classes over I2C, and
 * lets the sensor be calibrated through two configuration records. init must run first, because it
 * stores the interface that inquire and setConfiguration talk through. inquire sends a read
 * request and turns the text reply into a float measure. getConfiguration describes a calibration
 * action and value under keys 1 and 2, which setConfiguration reads back to send a calibration or
 * clear request, followed by a sleep request.
 */
package root;

import c5277_configuration.ChoiceboxCR;
import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

import ru.p5277.cip.atlas_scientific.ezo.EZOPacket;
import ru.p5277.cip.atlas_scientific.ezo.enums.EActions;
import ru.p5277.cip.atlas_scientific.ezo.enums.ECRName;
import ru.p5277.cip.atlas_scientific.ezo.enums.EResponse;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctCalibration;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctRead;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctSleep;

public class x000bx0005_atlasscientific_ezoco2 extends DeviceInstance {
    
    /**
     * Passes everything to the base class and only sets the version string.
     */
    public x000bx0005_atlasscientific_ezoco2(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "0.0.2";
    }
    
    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = EProcResult.OK;
        
        iface = _iface;
        params = _params;
        
        try {
            if (EInterfaceType.I2C == _iface.getType()) {
                // A missing or non-numeric bus address makes parseInt throw, which the catch below
                // turns into FAULT.
                int i2cAddr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId())); 
                // Accepts only 7-bit I2C addresses: for example, 127 passes and 128 or -1 returns
                // INVALID_DATA.
                if (0 > i2cAddr || 127 < i2cAddr)
                    return EProcResult.INVALID_DATA;
            } else if (EInterfaceType.UART == _iface.getType()) {
                return EProcResult.UNSUPPORTED;
            } else {
                return EProcResult.UNSUPPORTED;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        // Starting at INVALID_DATA means a failed exchange, a non-success response code or an
        // empty reply body all end here without adding a measure.
        EProcResult result = EProcResult.INVALID_DATA;
        
        try {
            Packet reqvPacket = new EZOPacket(new EZOFunctRead());
            Packet respPacket = iface.communicate(reqvPacket, 16, 1200L, true);

            if (EProcResult.OK == respPacket.getResult()) {
                EZOPacket ezoPacket = new EZOPacket(respPacket);
                if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse()) {
                    EZOFunctRead fr = new EZOFunctRead(ezoPacket.getBodyData());
                    if (null != fr.getResult() && !fr.getResult().isEmpty()) {
                        // A "*warm" reply, in any letter case, reports BUSY and stores no value.
                        if (fr.getResult().equalsIgnoreCase("*warm")) {
                            result = EProcResult.BUSY;
                        } else {
                            // A reply of "415" is stored as 415.0f under the concentration id.
                            // Text that is not a number throws, and the catch below returns FAULT.
                            _measures.put(EMeasureType.CONCENTRATION.getId(), Float.parseFloat(fr.getResult()));
                            result = EProcResult.OK;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Every command is refused.
        return EProcResult.UNSUPPORTED;
    }


    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        HashMap<Integer, String> actions = new HashMap<>();
        actions.put(EActions.SET.getId(), EActions.SET.getText(_lang));
        actions.put(EActions.CLEAR.getId(), EActions.CLEAR.getText(_lang));

        // Keys 1 and 2 are the ones setConfiguration looks up, so they must change together. The
        // choices are keyed by the action ids that EActions.fromInt decodes.
        _records.put(1, new ChoiceboxCR(1, ECRName.CALIBRATION_ACTION.getText(_lang), null, actions));
        _records.put(2, new TextfieldCR(2, ECRName.CALIBRATION_VALUE.getText(_lang), "", "^(\\d{1,5})$"));
        
        return EProcResult.OK;
    }

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        // Stays INVALID_DATA when a record is missing or the action is SET with a value that fails
        // the pattern. Otherwise it becomes the response packet's result.
        EProcResult result = EProcResult.INVALID_DATA;
        
        try {
            ConfigurationRecord actionCr = _records.get(1);
            ConfigurationRecord valueCr = _records.get(2);
            if (null != actionCr && null != valueCr) {
                EActions ea = EActions.fromInt(Integer.parseInt(actionCr.getValue()));
                // The value passes only if the regex matches the whole string. With
                // "^(\d{1,5})$", "400" is sent; "40a" and "" send nothing and yield
                // INVALID_DATA.
                if (EActions.SET == ea && null != valueCr.getRegex() && valueCr.getValue().matches(valueCr.getRegex())) {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration(valueCr.getValue()));
                    Packet respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                } else if (EActions.CLEAR == ea) {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("clear"));
                    Packet respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                }
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        // The sleep request is sent on every path, including after an exception, and its result is
        // ignored. An exception thrown here is outside the try and reaches the caller.
        Packet reqvPacket = new EZOPacket(new EZOFunctSleep());
        iface.communicate(reqvPacket, 0, true);
        
        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        // Callers get an exception here instead of an EProcResult code.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Drives a sensor module reached over an I2C interface by exchanging EZOPacket requests and
 * replies. init checks the interface type and bus address. inquire reads a value and a temperature
 * into the caller's measure map. exec sends a temperature setting. getConfiguration and
 * setConfiguration offer and apply calibration actions. The iface and params fields set by init
 * are used by every later method, so init must run first. inquire and setConfiguration always
 * finish by sending a sleep packet, while init and exec send one only on the paths that reached
 * the module.
 */
package root;

import c5277_configuration.ChoiceboxCR;
import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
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
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctGetTemperature;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctRead;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctSetTemperature;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctSleep;

public class x000bx0001_atlasscientific_ezoph extends DeviceInstance
{

    public x000bx0001_atlasscientific_ezoph(LogHandler _log,
            DeviceStorage _storage, long _timeDelta)
    {
        super(_log, _storage, _timeDelta);

        super.version = "0.0.2";
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)
    {
        var result = EProcResult.OK;
        // Both fields are stored before any check, so they stay set even when init then returns
        // UNSUPPORTED, INVALID_DATA or FAULT.
        iface = _iface;
        params = _params;

        try
        {
            // Only I2C falls through to the address check; UART and every other type return
            // UNSUPPORTED at once, without sending a sleep packet.
            if (EInterfaceType.I2C == _iface.getType())
            {
            } else if (EInterfaceType.UART == _iface.getType())
            {
                return EProcResult.UNSUPPORTED;
            } else
                return EProcResult.UNSUPPORTED;

            // A missing bus-address entry or non-numeric text makes parseInt throw
            // NumberFormatException, which the catch below turns into FAULT.
            var i2c_addr = Integer.parseInt(
                    _iface.getParams().get(EParamType.BUS_ADDR.getId())
            );

            // Only 7-bit addresses 0 to 127 pass; for example 128 returns INVALID_DATA directly,
            // so no sleep packet follows.
            if ((0 > i2c_addr) || (127 < i2c_addr))
                return EProcResult.INVALID_DATA;

        } catch (Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        // The sleep request goes out only when the interface type and address both passed and
        // nothing threw.
        if (EProcResult.OK == result)
        {
            var reqvPacket = new EZOPacket(new EZOFunctSleep());
            iface.communicate(reqvPacket, 0, true);
        }

        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
    {
        // Starting at INVALID_DATA means a failed transport result, a non-success reply or an
        // empty reading each report INVALID_DATA without any exception.
        var result = EProcResult.INVALID_DATA;

        try
        {

            var reqvPacket = new EZOPacket(new EZOFunctRead());
            var respPacket = iface.communicate(reqvPacket, 16, 1300L, true);

            if (EProcResult.OK == respPacket.getResult())
            {
                var ezoPacket = new EZOPacket(respPacket);
                if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse())
                {
                    var fr = new EZOFunctRead(ezoPacket.getBodyData());
                    // The reading text goes to Float.parseFloat, so text that is not a number
                    // throws and turns the result into FAULT before anything is put in the map.
                    if ((null != fr.getResult()) && !fr.getResult().isEmpty())
                    {
                        _measures.put(EMeasureType.POTENTIAL_OF_HYDROGEN.getId(),
                                Float.parseFloat(fr.getResult()));
                        // OK depends only on the main reading, so the temperature query that
                        // follows is optional: if it fails quietly, the result stays OK and no
                        // TEMPERATURE entry is added.
                        result = EProcResult.OK;

                        reqvPacket = new EZOPacket(new EZOFunctGetTemperature());
                        respPacket = iface.communicate(reqvPacket, 16, 600L, true);

                        if (EProcResult.OK == respPacket.getResult())
                        {
                            ezoPacket = new EZOPacket(respPacket);
                            if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse())
                            {
                                var fgt = new EZOFunctGetTemperature(ezoPacket.getBodyData());
                                if ((null != fgt.getResult()) && !fgt.getResult().isEmpty())
                                {
                                    // If this parse throws, the hydrogen-potential entry already
                                    // put in the map stays there, yet the method returns FAULT.
                                    _measures.put(EMeasureType.TEMPERATURE.getId(),
                                            Float.parseFloat(fgt.getResult()));
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        // This runs after both success and the catch, so the module is sent to sleep even when the
        // read threw.
        var reqPacket = new EZOPacket(new EZOFunctSleep());
        iface.communicate(reqPacket, 0, true);

        return result;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
    {
        // Any command other than SET_VALUE, any channel other than 1, or a null parameter leaves
        // UNSUPPORTED, and no packet is sent.
        var result = EProcResult.UNSUPPORTED;

        if (ECommandType.SET_VALUE == _command)
        {
            if (1 == _channelNum)
            {
                if (null != _param)
                {
                    var reqvPacket = new EZOPacket(new EZOFunctSetTemperature(_param));
                    var respPacket = iface.communicate(reqvPacket, 0, true);
                    // The caller gets the result of the temperature request; the result of the
                    // sleep request after it is ignored. With no try block here, an exception from
                    // communicate reaches the caller.
                    result = respPacket.getResult();
                    reqvPacket = new EZOPacket(new EZOFunctSleep());
                    iface.communicate(reqvPacket, 0, true);
                }
            }
        }

        return result;
    }

    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        // Keys are the EActions ids, and setConfiguration maps the value of record 1 back through
        // EActions.fromInt.
        var actions =new HashMap<Integer,String>();
        actions.put(EActions.SET_LOW_POINT.getId()  , EActions.SET_LOW_POINT.getText(_lang));
        actions.put(EActions.SET_MID_POINT.getId()  , EActions.SET_MID_POINT.getText(_lang));
        actions.put(EActions.SET_HIGHT_POINT.getId(), EActions.SET_HIGHT_POINT.getText(_lang));
        actions.put(EActions.CLEAR.getId()          , EActions.CLEAR.getText(_lang));

        // Record ids 1 and 2 are the keys that setConfiguration reads back, so they must stay in
        // step.
        _records.put(1, 
                new ChoiceboxCR(1, ECRName.CALIBRATION_ACTION.getText(_lang),null, actions)
        );

        // The pattern accepts unsigned decimals such as "7", "4.00" or ".5" and rejects "-1", "7."
        // and "".
        _records.put(2,
                new TextfieldCR(2, ECRName.CALIBRATION_VALUE.getText(_lang), "", "^((\\d*[\\.])?\\d+)$")
        );
        
        return EProcResult.OK;
    }

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        EProcResult result = EProcResult.INVALID_DATA;
        
      try
        {
            var actionCr = _records.get(1);
            var valueCr = _records.get(2);
            if ((null != actionCr) && (null != valueCr))
            {
                // A null or non-numeric action value makes parseInt throw, which ends in FAULT.
                var ea = EActions.fromInt(Integer.parseInt(actionCr.getValue()));
                
                // The whole value must match the pattern; an empty value does not.
                if (
                        (EActions.SET_LOW_POINT == ea) && (null != valueCr.getRegex()) &&
                        (valueCr.getValue().matches(valueCr.getRegex()))
                        )
                {
                    // For example, low point with value "4.00" sends the calibration argument
                    // "low,4.00".
                    var reqvPacket = new EZOPacket( new EZOFunctCalibration("low,"+ valueCr.getValue() ));
                    var respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                }
                else if ( 
                        (EActions.SET_MID_POINT == ea) && (null != valueCr.getRegex()) &&
                        (valueCr.getValue().matches(valueCr.getRegex()))
                        )

                {
                    var reqvPacket = new EZOPacket( new EZOFunctCalibration("mid,"+ valueCr.getValue() ));
                    var respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                }
                else if (
                        (EActions.SET_HIGHT_POINT == ea) && (null != valueCr.getRegex()) &&
                        (valueCr.getValue().matches(valueCr.getRegex()))
                        )

                {
                    var reqvPacket = new EZOPacket( new EZOFunctCalibration("high,"+ valueCr.getValue() ));
                    var respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                }
                else if (EActions.CLEAR == ea) {

                    var reqvPacket = new EZOPacket( new EZOFunctCalibration("clear"));
                    var respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                }

            }
                   
        } catch (Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        // The sleep packet is sent on every path, including an unmatched action or a value that
        // fails the pattern, both of which leave INVALID_DATA.
        var reqv_packet = new EZOPacket( new EZOFunctSleep());
        iface.communicate(reqv_packet, 0, true);
        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

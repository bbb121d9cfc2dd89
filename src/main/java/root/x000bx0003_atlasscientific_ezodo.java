/*
 * Drives a dissolved-oxygen sensor that uses EZO packets over an I2C interface. init checks and
 * stores the interface, and the other methods use it, so init must return OK before they are
 * called. inquire reads the oxygen value and then the temperature into the caller's measure map.
 * exec writes a temperature to the sensor. getConfiguration and setConfiguration offer and run
 * calibration actions. inquire and setConfiguration always end by sending a sleep request, and
 * exec does so whenever it sends a command.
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
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctGetTemperature;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctRead;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctSetTemperature;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctSleep;

public class x000bx0003_atlasscientific_ezodo extends DeviceInstance
{
    public x000bx0003_atlasscientific_ezodo(LogHandler _log, DeviceStorage _storage, long _timeDelta)
    {
        super(_log, _storage, _timeDelta);
        
        version = "0.0.2";
    }

    /**
     * Assigns iface and params before any check, so a rejected call still leaves them set. A bus
     * address of "99" passes, "200" gives INVALID_DATA, and text that is not a number makes
     * parseInt throw, which is caught and turned into FAULT.
     */
    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)
    {
        EProcResult result = EProcResult.OK;
        
        iface = _iface;
        params = _params;
        
        try
        {            
            if (EInterfaceType.I2C == _iface.getType())
            {
                // A missing BUS_ADDR entry yields null, and parseInt(null) throws
                // NumberFormatException, so the result is FAULT rather than INVALID_DATA.
                String sAddr = _iface.getParams().get(EParamType.BUS_ADDR.getId());

                int i2cAddr = Integer.parseInt(sAddr);                
                // Accepts only the 7-bit I2C address range, 0 to 127.
                if ((i2cAddr < 0) || (i2cAddr > 127))
                    return EProcResult.INVALID_DATA;
            }
            else if (EInterfaceType.UART == _iface.getType())
            {
                //Заглушка: UART не поддерживается
                return EProcResult.UNSUPPORTED;
            }
            else
            {
                return EProcResult.UNSUPPORTED;
            }
        } 
        catch (Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
                

        // The sleep request is sent only after a fully successful check; the response to it is not
        // examined.
        if (EProcResult.OK == result)
        {
            //Успешная инициализация
            //Переведем единственный датчик концентрации растворенного кислорода в спящий режим до начала работы
            Packet reqvPacket = new EZOPacket(new EZOFunctSleep());
            iface.communicate(reqvPacket, 0, true);
        }
        return result;
    }
       
    /**
     * The result starts as INVALID_DATA, so a failed transfer, an unsuccessful response or an
     * empty oxygen reading returns that without adding any measure. Temperature is optional: when
     * its request fails, the result stays OK and only the oxygen entry is present. For a reading
     * of "7.85" with an empty temperature, _measures holds DISOLVED_OXYGEN = 7.85f and the result
     * is OK.
     */
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
    {       
        EProcResult result = EProcResult.INVALID_DATA;
        
        try
        {        
            Packet reqvPacket = new EZOPacket(new EZOFunctRead());
            Packet respPacket = iface.communicate(reqvPacket, 16, 1300, true);
            if (EProcResult.OK == respPacket.getResult())            
            {
                EZOPacket ezoPacket = new EZOPacket(respPacket);
                if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse())
                {
                    EZOFunctRead fr = new EZOFunctRead(ezoPacket.getBodyData());
                    if ((null != fr.getResult()) && (!fr.getResult().isEmpty()))
                    {
                        // parseFloat throws on malformed text before the put, and the catch turns
                        // that into FAULT.
                        _measures.put(EMeasureType.DISOLVED_OXYGEN.getId(), Float.parseFloat(fr.getResult()));                
                        result = EProcResult.OK;
                        
                        //Получим показания температуры
                        reqvPacket = new EZOPacket(new EZOFunctGetTemperature());
                        respPacket = iface.communicate(reqvPacket, 16, 600, true);
                        if (EProcResult.OK == respPacket.getResult())            
                        {
                            ezoPacket = new EZOPacket(respPacket);
                            if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse())
                            {
                                EZOFunctGetTemperature fgt = new EZOFunctGetTemperature(ezoPacket.getBodyData());
                                if ((null != fgt.getResult()) && (!fgt.getResult().isEmpty()))
                                {
                                    // If this parse throws, the oxygen entry is already in
                                    // _measures, yet the catch still changes the result from OK to
                                    // FAULT.
                                    _measures.put(EMeasureType.TEMPERATURE.getId(), Float.parseFloat(fgt.getResult()));                                                
                                }                        
                            }
                        }                               
                    }
                }
            }            
        } 
        catch (Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        //Снова погружаемся в сон
        EZOPacket reqvPacket = new EZOPacket(new EZOFunctSleep());
        iface.communicate(reqvPacket, 0, true);
        
        return result;    
    }
    
    /**
     * Only SET_VALUE on channel 1 with a non-null parameter talks to the device. Any other
     * combination returns UNSUPPORTED and sends nothing. The result is taken from the
     * set-temperature response; the response to the sleep request that follows is ignored.
     */
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
    {
        EProcResult result = EProcResult.UNSUPPORTED;        
    
        if ((ECommandType.SET_VALUE == _command) && (1 == _channelNum) && (null != _param))
        {
            //Запишем температуру в устройство
            Packet reqvPacket = new EZOPacket(new EZOFunctSetTemperature(_param));
            
            Packet respPacket = iface.communicate(reqvPacket, 0, true);                            
            result = respPacket.getResult();
            
            //Переходим в сон
            reqvPacket = new EZOPacket(new EZOFunctSleep());            
            iface.communicate(reqvPacket, 0, true);                            
        }
    
        return result;
    }
    
    /**
     * Fills record 1 with the three calibration actions, keyed by their EActions ids and labelled
     * in _lang. Record 2 is a text field whose pattern accepts unsigned decimals such as "25",
     * "25.5" or ".5". It rejects "5.", "-1" and empty text, because at least one digit must follow
     * any dot.
     */
    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        HashMap<Integer, String> actions = new HashMap<Integer, String>();
        actions.put(EActions.SET_ATMOSPHERIC.getId(), EActions.SET_ATMOSPHERIC.getText(_lang));
        actions.put(EActions.SET_0_DISOLVED_OXYGEN.getId(), EActions.SET_0_DISOLVED_OXYGEN.getText(_lang));
        actions.put(EActions.CLEAR.getId(), EActions.CLEAR.getText(_lang));
                                
        _records.put(1, new ChoiceboxCR(1, ECRName.CALIBRATION_ACTION.getText(_lang), null, actions));
        _records.put(2, new TextfieldCR(2, ECRName.CALIBRATION_VALUE.getText(_lang), "", "^((\\d*[\\.])?\\d+)$"));
                
        return EProcResult.OK;    
    }
    
    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        // Needs both record 1 and record 2. If either is absent, nothing is sent except the final
        // sleep request, and INVALID_DATA is returned.
        EProcResult result = EProcResult.INVALID_DATA;
        try
        {
            ConfigurationRecord actionCr = _records.get(1);
            ConfigurationRecord valueCr = _records.get(2);
            if ((null != actionCr) && (null != valueCr))
            {
                // Non-numeric action text makes parseInt throw and gives FAULT. An id that matches
                // none of the three branches leaves the result as INVALID_DATA.
                EActions ea = EActions.fromInt(Integer.parseInt(actionCr.getValue()));
                if (EActions.SET_ATMOSPHERIC == ea)
                {
                    // Atmospheric calibration sends an empty argument, zero-oxygen calibration
                    // sends "0", and clearing sends "clear". In each case the result comes from
                    // the response packet.
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration(""));
                    Packet respPacket = iface.communicate(reqvPacket, 0, true);
                    
                    result = respPacket.getResult();
                }
                else if (EActions.SET_0_DISOLVED_OXYGEN == ea)
                {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("0"));
                    Packet respPacket = iface.communicate(reqvPacket, 0, true);
                    
                    result = respPacket.getResult();
                }
                else if (EActions.CLEAR == ea)
                {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("clear"));
                    Packet respPacket = iface.communicate(reqvPacket, 0, true);
                    
                    result = respPacket.getResult();
                }                                                                                
            }
        } 
        catch (Exception ex)
        {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        //Переходим в сон
        Packet reqvPacket = new EZOPacket(new EZOFunctSleep());
        iface.communicate(reqvPacket, 0, true);                            
        
        return result;
    }
    
    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

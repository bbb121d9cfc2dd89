/*
 * Adapts a conductivity-measuring device to the DeviceInstance framework by sending EZOPacket
 * requests over the Interface that init stores in iface, so init must run before any other call.
 * inquire reads conductivity, concentration, salinity and specific gravity, then temperature, into
 * the caller's measure map. exec sets the water temperature, and getConfiguration publishes
 * records 1 and 2, which setConfiguration reads back to run one calibration action. init, inquire,
 * exec and setConfiguration end with a sleep request: init only on success, exec only when it
 * accepts the command.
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

public class x000bx0002_atlasscientific_ezoec extends DeviceInstance {

    /**
     * Version string reported for this device instance; the other constructor arguments go
     * unchanged to DeviceInstance.
     */
    public x000bx0002_atlasscientific_ezoec(LogHandler _logHandler, DeviceStorage _deviceStorage, long _timeDelta) {
        super(_logHandler, _deviceStorage, _timeDelta);
        version = "0.0.2";
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        // Starts as OK, and only the I2C branch with an address from 0 to 127 keeps it, so OK
        // means the interface was accepted.
        EProcResult result = EProcResult.OK;

        iface = _iface;
        params = _params;

        try {
            switch (_iface.getType()) {
                case I2C:
                    // A missing or non-numeric BUS_ADDR parameter makes parseInt throw, which the
                    // catch turns into FAULT. For example "99" passes, while "200" gives
                    // INVALID_DATA.
                    int i2c_addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
                    if ((0 > i2c_addr) || (127 < i2c_addr)) {
                        result = EProcResult.INVALID_DATA;
                        break;
                    }
                    break;
                // UART has no code of its own and falls through to default, so it is reported as
                // UNSUPPORTED like any other interface type.
                case UART:
                default:
                    result = EProcResult.UNSUPPORTED;
                    break;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        //работает ли с устройством?
        if(EProcResult.OK == result){
            //усыпляем
            Packet reqv_packet = new EZOPacket(new EZOFunctSleep());
            // The sleep request is sent only after the interface passed the checks; its response
            // is ignored.
            iface.communicate(reqv_packet, 0, true);
        }

        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        // Stays INVALID_DATA when the read exchange fails, the reply is not a successful response,
        // or the result text is null or empty.
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            //запрашиваем пробы из всех каналов
            Packet reqvPacket = new EZOPacket(new EZOFunctRead());
            Packet respPacket = iface.communicate(reqvPacket, 25, 1300L, true);
            if (EProcResult.OK == respPacket.getResult()) {
                EZOPacket ezoPacket = new EZOPacket(respPacket);
                //проверяем является ли это ответом
                if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse()) {
                    //десериализация фунции
                    EZOFunctRead fr = new EZOFunctRead(ezoPacket.getBodyData());
                    //анализируем результат приема данных
                    if ((null != fr.getResult()) && !fr.getResult().isEmpty()) {
                        // The result is comma separated and its first four fields are used in
                        // order. For example "1413,706,0.70,1.000" stores conductivity 1413,
                        // concentration 706, salinity 0.70 and specific gravity 1.000. Fewer than
                        // four fields or a non-numeric field throws, and the catch returns FAULT,
                        // with earlier fields still left in _measures.
                        String[] parts = fr.getResult().split(",");

                        _measures.put(EMeasureType.CONDUCTIVITY.getId(), Float.parseFloat(parts[0].trim()));
                        _measures.put(EMeasureType.CONCENTRATION.getId(), Float.parseFloat(parts[1].trim()));
                        _measures.put(EMeasureType.SALINITY.getId(), Float.parseFloat(parts[2].trim()));
                        _measures.put(EMeasureType.SPECIFIC_GRAVITY.getId(), Float.parseFloat(parts[3].trim()));

                        // OK is set before the temperature query, so a failed or empty temperature
                        // reply leaves the result OK and simply adds no TEMPERATURE entry.
                        result = EProcResult.OK;

                        reqvPacket = new EZOPacket(new EZOFunctGetTemperature());
                        respPacket = iface.communicate(reqvPacket, 16, 600L, true);
                        if (EProcResult.OK == respPacket.getResult()) {
                            ezoPacket = new EZOPacket(respPacket);
                            //проверяем является ли это ответом
                            if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse()) {
                                //десериализация фунции
                                EZOFunctGetTemperature fgt = new EZOFunctGetTemperature(ezoPacket.getBodyData());
                                //анализируем результат приема данных
                                if ((null != fgt.getResult()) && !fgt.getResult().isEmpty()) {
                                    // A temperature text that cannot be parsed throws, so the call
                                    // returns FAULT even though the four readings were already
                                    // stored.
                                    _measures.put(EMeasureType.TEMPERATURE.getId(), Float.parseFloat(fgt.getResult()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            // Any exception from the exchanges or the parsing ends up here, and the sleep request
            // below is still sent.
            result = EProcResult.FAULT;
        }

        //усыпляем
        EZOPacket reqvPacket = new EZOPacket(new EZOFunctSleep());
        // Runs on every path, including after an exception, so each inquiry ends with a sleep
        // request.
        iface.communicate(reqvPacket, 0, true);

        return result;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Any command other than SET_VALUE on channel 1 with a non-null parameter returns
        // UNSUPPORTED and sends nothing.
        EProcResult result = EProcResult.UNSUPPORTED;

        if ((ECommandType.SET_VALUE == _command) && (1 == _channelNum) && (null != _param)) {
            //задаем температуру воды на первом канале
            Packet reqvPacket = new EZOPacket(new EZOFunctSetTemperature(_param));
            // The raw parameter bytes go to EZOFunctSetTemperature unchanged, and this exchange's
            // result is what exec returns.
            Packet respPacket = iface.communicate(reqvPacket, 0, true);
            result = respPacket.getResult();

            //усыпляем
            reqvPacket = new EZOPacket(new EZOFunctSleep());
            // The sleep request follows the temperature exchange whatever that exchange returned;
            // its own result is ignored.
            iface.communicate(reqvPacket, 0, true);
        }

        return result;
    }

    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        // Maps each action id to its label in the requested language; setConfiguration turns the
        // chosen id back into an action with EActions.fromInt.
        HashMap<Integer, String> actions = new HashMap<>();
        actions.put(EActions.DRY.getId(), EActions.DRY.getText(_lang));
        actions.put(EActions.SET_SINGLE_POINT.getId(), EActions.SET_SINGLE_POINT.getText(_lang));
        actions.put(EActions.SET_LOW_POINT.getId(), EActions.SET_LOW_POINT.getText(_lang));
        actions.put(EActions.SET_HIGHT_POINT.getId(), EActions.SET_HIGHT_POINT.getText(_lang));
        actions.put(EActions.CLEAR.getId(), EActions.CLEAR.getText(_lang));
        // Key 1 holds the calibration action and key 2 its value, and setConfiguration reads the
        // same two keys.
        _records.put(1, new ChoiceboxCR(1, ECRName.CALIBRATION_ACTION.getText(_lang), null, actions));
        // The pattern accepts only an unsigned decimal such as "1413", "12.5" or ".5", and rejects
        // "-1", "1." and "1e3". The empty default fails it, because at least one digit must end
        // the value.
        _records.put(2, new TextfieldCR(2, ECRName.CALIBRATION_VALUE.getText(_lang), "", "^((\\d*[\\.])?\\d+)$"));
        return EProcResult.OK;
    }

    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        Packet respPacket;
        // Stays INVALID_DATA when either record is missing, the action matches no branch, or the
        // value fails its regex.
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            ConfigurationRecord actionCr = _records.get(1);
            ConfigurationRecord valueCr = _records.get(2);
            if ((null != actionCr) && (null != valueCr)) {

                // A non-numeric action value makes parseInt throw, which the catch turns into
                // FAULT.
                EActions ea = EActions.fromInt(Integer.parseInt(actionCr.getValue()));

                // DRY and CLEAR ignore the value text, but record 2 must still be present to reach
                // this point.
                if (EActions.DRY == ea) {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("dry"));
                    respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                } else if ((EActions.SET_SINGLE_POINT == ea)
                        && (null != valueCr.getRegex())
                        && valueCr.getValue().matches(valueCr.getRegex())) {
                    // The whole value must match the record's own regex, or it is rejected. The
                    // single point command sends the bare value.
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration(valueCr.getValue()));
                    respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                } else if ((EActions.SET_LOW_POINT == ea)
                        && (null != valueCr.getRegex())
                        && valueCr.getValue().matches(valueCr.getRegex())) {
                    // The low and high points prefix the value, so "12880" is sent as "low,12880".
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("low," + valueCr.getValue()));
                    respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                } else if ((EActions.SET_HIGHT_POINT == ea)
                        && (null != valueCr.getRegex())
                        && valueCr.getValue().matches(valueCr.getRegex())) {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("high," + valueCr.getValue()));
                    respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                } else if (EActions.CLEAR == ea) {
                    Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("clear"));
                    respPacket = iface.communicate(reqvPacket, 0, true);
                    result = respPacket.getResult();
                }

            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        //усыпляем
        Packet reqvPacket = new EZOPacket(new EZOFunctSleep());
        // The sleep request is sent on every path, even when no calibration was sent or an
        // exception was caught.
        iface.communicate(reqvPacket, 0, true);

        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        // Calling info always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

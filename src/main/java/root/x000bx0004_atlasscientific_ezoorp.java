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

/**
 * Device instance for an EZO sensor that reports oxidation-reduction potential; only the I2C
 * interface is accepted.
 */
public class x000bx0004_atlasscientific_ezoorp
            extends DeviceInstance
{
    public                              x000bx0004_atlasscientific_ezoorp (LogHandler _log, DeviceStorage _storage,
            long _timeDelta)
    {
        super (_log, _storage, _timeDelta);

        this.version = "0.0.2";                                                                     //Установка версии устройства.
    }

    /**
     * Stores the interface and parameters before any check, so they are kept even when the result
     * is an error.
     */
    @Override
    public EProcResult init (Instance _parentGateway, Interface _iface,
            HashMap <Integer, String> _params)
    {
        EProcResult result = EProcResult.OK;

        this.iface  = _iface;                                                                       //Сохранение экземпляра интерфейса.
        this.params = _params;                                                                      //Сохранение списка параметров инициализации.

        try
        {
            if (EInterfaceType.I2C == _iface.getType())                                             //Если интерфейс -- шина I2C.
            {
                // A missing or non-numeric address makes parseInt throw, which ends in FAULT
                // rather than INVALID_DATA.
                int i2c_addr = Integer.parseInt (_iface.getParams ()
                        .get (EParamType.BUS_ADDR.getId ()));                                       //Получение адреса датчика на шине I2C.
                // Accepts the 7-bit I2C address range, 0 through 127; any other number gives
                // INVALID_DATA.
                if ((0 <= i2c_addr) && (127 >= i2c_addr))                                           //Если полученное значение в допустимых границах.
                {
                } else result = EProcResult.INVALID_DATA;                                           //Иначе возврат ошибки.
            } else if (EInterfaceType.UART == _iface.getType())                                     //Если интерфейс -- UART.
            {
                // UART returns at once and skips the Sleep request below; other interface types
                // also end as UNSUPPORTED.
                return EProcResult.UNSUPPORTED;                                                     //Возврат - не поддерживается!
            } else result = EProcResult.UNSUPPORTED;                                                //Иначе возврат - не поддерживается.
        } catch (Exception ex)                                                                      //При возникновении исключительной ситуации.
        {
            this.log (ELogType.ERR, ex);                                                            //Запись в лог-файл.
            result = EProcResult.FAULT;                                                             //Результат -- неисправность.
        }

        // Sleep is sent only after a successful check, so a rejected interface or bad address
        // leaves the device untouched.
        if (EProcResult.OK == result)                                                               //Если нет ошибок, то...
        {
            Packet reqv_packet = new EZOPacket (new EZOFunctSleep ());                              //Получение контейнера данных операции "Sleep".
            this.iface.communicate (reqv_packet, 0, true);                                          //Перевод датчика в спящий режим.
        }

        return result;                                                                              //Возврат результата.
    }

    /**
     * Reads one value from the sensor into _measures under the oxidation-reduction potential id.
     */
    @Override
    public EProcResult inquire (
                               HashMap <Integer, Object> _measures, HashMap <Integer, Event> _events)
    {
        // Stays INVALID_DATA on a communication error, a non-success response or an empty reading;
        // only a parsed value turns it into OK.
        EProcResult result  = EProcResult.INVALID_DATA;                                             //По умолчанию результат -- неверные данные.

        try
        {
            Packet reqvPacket = new EZOPacket (new EZOFunctRead ());                                //Получение контейнера данных операции "Read".
            Packet respPacket = this.iface.communicate (reqvPacket, 16, 1300L, true);               //Считывание показаний датчика.
            if (EProcResult.OK == respPacket.getResult ())                                          //Если нет ошибок коммуникации, то...
            {
                EZOPacket ezoPacket = new EZOPacket (respPacket);                                   //Получение контейнера данных EZO-датчика.
                if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse ())                       //Если вернулся код "Успешное выполнение запроса", то..
                {
                    EZOFunctRead fr = new EZOFunctRead (ezoPacket.getBodyData ());                  //Получение контейнера данных результатов расчёта.
                    if ((null != fr.getResult ()) && !fr.getResult ().isEmpty ())                   //Если результат расчёта -- не пустой, то...
                    {
                        // A reading that is not a number makes parseFloat throw, which ends in
                        // FAULT, and no measure is stored.
                        _measures.put (EMeasureType.OXIDATION_REDUCTION_POTENTIAL.getId (),
                                Float.parseFloat (fr.getResult ())
                        );                                                                          //Помещение в результирующий список полученные данные.
                        result = EProcResult.OK;                                                    //Результат -- нет ошибок.
                    }
                }
            }
        } catch (Exception ex)                                                                      //При возникновении исключительной ситуации.
        {
            this.log (ELogType.ERR, ex);                                                            //Запись в лог-файл.
            result = EProcResult.FAULT;                                                             //Результат -- неисправность.
        }

        // Sleep is sent after every poll, including failed or faulted ones, so the sensor is put
        // back to sleep whatever the read returned.
        EZOPacket reqv_packet = new EZOPacket (new EZOFunctSleep ());                               //Получение контейнера данных операции "Sleep".
        this.iface.communicate (reqv_packet, 0, true);                                              //Перевод датчика в спящий режим.

        return result;                                                                              //Возврат результата.
    }

    /**
     * No commands are handled; every command gets UNSUPPORTED.
     */
    @Override
    public EProcResult exec (ECommandType _command, int _channelNum, byte[] _param)
    {
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public EProcResult getConfiguration (
            HashMap <Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        HashMap <Integer, String> actions = new HashMap <> ();                                      //Список действий калибровки.

        actions.put (EActions.SET.getId (), EActions.SET.getText (_lang));
        actions.put (EActions.CLEAR.getId (), EActions.CLEAR.getText (_lang));

        // Record ids 1 and 2 are the keys setConfiguration reads back, so both places must change
        // together.
        _records.put (1, new ChoiceboxCR (
                1, ECRName.CALIBRATION_ACTION.getText (_lang), null, actions));                     //Выбор действия калибровки.

        // The pattern takes digits with an optional leading fractional part: "7", "0.5" and ".5"
        // match, "1." and "-1" do not.
        _records.put (2, new TextfieldCR (
                2, ECRName.CALIBRATION_VALUE.getText (_lang), "",
                "^((\\d*[\\.])?\\d+)$"));                                                           //Значение калибровки (неотрицательное число).

        return EProcResult.OK;
    }

    /**
     * Sends a calibration with the entered value for SET, or the text "clear" for CLEAR.
     */
    @Override
    public EProcResult setConfiguration (
            HashMap <Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        // Stays INVALID_DATA when either record is missing, the action is neither SET nor CLEAR,
        // or the value fails its regex.
        EProcResult result = EProcResult.INVALID_DATA;

        try
        {
            // Keys 1 and 2 must match the record ids built in getConfiguration.
            ConfigurationRecord
            actionCr = _records.get (      1
            ), valueCr  = _records.get (2
            );
            if ((null != actionCr) && (null != valueCr))                                            //Если данные получены, то...
            {
                // A non-numeric action value makes parseInt throw and ends in FAULT.
                EActions ea = EActions.fromInt (Integer.parseInt (actionCr.getValue ()));           //Определение выбранного действия.
                if (EActions.SET == ea)                                                             //Если необходимо выполнить калибровку, то...
                {
                    // The whole string must match: "225" passes, "-5" and "" do not.
                    if (      (null != valueCr.getRegex ()) &&                                      //Если значение калибровки удовлетворяет правилу,..
                                                   valueCr.getValue ()
                            .matches (valueCr.getRegex ()))
                    {
                        Packet reqvPacket = new EZOPacket (new EZOFunctCalibration (valueCr.getValue ()));//Получение контейнера данных операции "Calibration".
                        Packet respPacket = this.iface.communicate (reqvPacket, 0, true);           //Выполнить калибровку.
                        // The result is the communication status of the packet; the sensor's
                        // response code is not checked here.
                        result = respPacket.getResult ();
                    }
                } else if (EActions.CLEAR == ea)
                {
                    Packet reqvPacket =
                           new EZOPacket (new EZOFunctCalibration ("clear"));                       //Получение контейнера данных операции "Calibration".
                    Packet respPacket = this.iface.communicate (reqvPacket, 0, true);               //Сбросить калибровку.
                    result = respPacket.getResult ();
                }
            }
        } catch (Exception ex)                                                                      //При возникновении исключительной ситуации.
        {
            this.log (ELogType.ERR, ex);                                                            //Запись в лог-файл.
            result = EProcResult.FAULT;                                                             //Результат -- неисправность.
        }

        // Sleep is sent after every configuration attempt, even when nothing was sent to the
        // sensor or an exception was caught.
        Packet reqvPacket = new EZOPacket (new EZOFunctSleep ());                                   //Получение контейнера данных операции "Sleep".
        this.iface.communicate (reqvPacket, 0, true);                                               //Перевод датчика в спящий режим.

        return result;
    }

    @Override
    public EProcResult info (DeviceInfo _info, boolean _uidAddressing)
    {
        throw new UnsupportedOperationException ("Not supported yet.");
    }
}

/*
 * Drives an Atlas Scientific EZO flow sensor over I2C as a device instance of the host framework.
 * init stores the interface and parameters and checks the bus address. inquire sends a read
 * request and turns the text reply into a float flow-rate measure. getConfiguration offers a
 * calibration action choice and a numeric value field under keys 1 and 2. setConfiguration reads
 * those keys back, sends a calibration or clear command, then sends a sleep command whether or not
 * calibration ran. init must run first because the other methods use the iface it stores.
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

/**
 *    Title: Atlas Scientific EZO Liquid Flow device system object
 * Version: 0.0.1
 *  Vendor: Atlas Scientific LLC
 *   Model: EZO Liquid Flow
 *
 * EZO Liquid Flow
 *
 * Supported interfaces:
 *  1. I2C
 */
public class x000bx0008_atlasscientific_ezoflow extends DeviceInstance{

  public HashMap<Integer, String> actions = new HashMap<>();

  public x000bx0008_atlasscientific_ezoflow(LogHandler _log, DeviceStorage _storage, long _timeDelta){
    super(_log, _storage, _timeDelta);

    version = "0.0.1";
  }

  @Override
  public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params){
    EProcResult result = EProcResult.OK;
    // iface and params are assigned before validation, so they stay set even when init returns
    // INVALID_DATA or UNSUPPORTED.
    iface = _iface;
    params = _params;

    try{
      if(EInterfaceType.I2C == _iface.getType()){
        /** Check parameters **/
        /** I2C address (0...127) **/
        int i2cAddr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
        // The 7-bit I2C range is 0 to 127: an address of 100 passes, while 128 returns
        // INVALID_DATA. A missing or non-numeric address makes parseInt throw, and the catch turns
        // that into FAULT.
        if(!(0 <= i2cAddr && i2cAddr <= 127)) return EProcResult.INVALID_DATA;
      }else if(EInterfaceType.UART == _iface.getType()){

        /** Unsupported yet **/
        return EProcResult.UNSUPPORTED;
      }else{
        // Every interface type other than I2C, UART included, yields UNSUPPORTED.
        return EProcResult.UNSUPPORTED;
      }
    }catch(Exception ex){
      log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }

    return result;
  }

  @Override
  public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events){
    // Starts as INVALID_DATA, so a failed transport, an unsuccessful EZO response or an empty
    // result text all leave _measures untouched and report INVALID_DATA.
    EProcResult result = EProcResult.INVALID_DATA;

    try{
      /** Read flow rate**/
      Packet reqvPacket = new EZOPacket(new EZOFunctRead());
      Packet respPacket = iface.communicate(reqvPacket, 16, 700L, true);

      // The reply is parsed only after both the transport result and the EZO response code report
      // success.
      if(EProcResult.OK == respPacket.getResult()){
        EZOPacket ezoPacket = new EZOPacket(respPacket);
        if(EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse()){
          EZOFunctRead fr = new EZOFunctRead(ezoPacket.getBodyData());
          if((null != fr.getResult()) && (!fr.getResult().isEmpty())){
            // The result text is parsed as a float, so "12.5" is stored as 12.5f under the
            // FLOW_RATE id. Non-numeric text throws and ends as FAULT.
            _measures.put(EMeasureType.FLOW_RATE.getId(), Float.parseFloat(fr.getResult()));
            result = EProcResult.OK;
          }
        }
      }
    }catch(Exception ex){
      log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }

    return result;
  }

  @Override
  public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param){
    // No commands are handled, whatever the channel or parameter.
    return EProcResult.UNSUPPORTED;
  }

  @Override
  public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang){
    // Maps each action id to its label in the requested language, for use as the choicebox
    // options.
    HashMap<Integer, String> actions = new HashMap<>();
    actions.put(EActions.SET.getId(), EActions.SET.getText(_lang));
    actions.put(EActions.CLEAR.getId(), EActions.CLEAR.getText(_lang));

    // Keys 1 and 2 must match the keys setConfiguration reads back. The choicebox has no
    // preselected value.
    _records.put(1, new ChoiceboxCR(1, ECRName.CALIBRATION_ACTION.getText(_lang), null, actions));
    // The pattern accepts 1 to 5 digits, and the field starts empty.
    _records.put(2, new TextfieldCR(2, ECRName.CALIBRATION_VALUE.getText(_lang), "", "^(\\d{1,5})$"));

    return EProcResult.OK;
  }

  @Override
  public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang){
    // Stays INVALID_DATA when either record is missing, or when the action is neither a SET with a
    // matching value nor CLEAR. The sleep command is still sent in those cases.
    EProcResult result = EProcResult.INVALID_DATA;

    try{
      /** Get configuration data **/
      ConfigurationRecord actionCr = _records.get(1);
      ConfigurationRecord valueCr = _records.get(2);

      if((null != actionCr) && (null != valueCr)){
        /** Make action **/
        EActions ea = EActions.fromInt(Integer.parseInt(actionCr.getValue()));

        // Calibration is sent only when the regex matches the whole value. For example, "250"
        // is sent, while "123456" or "" sends nothing.
        if((EActions.SET == ea) && (null != valueCr.getRegex()) && (valueCr.getValue().matches(valueCr.getRegex()))){
          /** Calibrate with the given value **/
          Packet reqvPacket = new EZOPacket(new EZOFunctCalibration(valueCr.getValue()));
          Packet respPacket = iface.communicate(reqvPacket, 0, true);

          // The transport result of the calibration exchange becomes the method's result.
          result = respPacket.getResult();
        }else if(EActions.CLEAR == ea){
          /** Clear calibration **/
          Packet reqvPacket = new EZOPacket(new EZOFunctCalibration("clear"));
          Packet respPacket = iface.communicate(reqvPacket, 0, true);

          result = respPacket.getResult();
        }
      }
    }catch(Exception ex){
      log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }

    /** Go to sleep **/
    Packet reqvPacket = new EZOPacket(new EZOFunctSleep());
    // Runs after the catch, so it also follows a FAULT. Its reply is ignored and never changes the
    // returned result.
    iface.communicate(reqvPacket, 0, true);

    return result;
  }

  @Override
  public EProcResult info(DeviceInfo _info, boolean _uidAddressing){
    // info throws instead of returning an EProcResult, so callers get an exception rather than a
    // status.
    throw new UnsupportedOperationException("Not supported yet.");
  }
}

/*
 * Drives four output channels through the interface supplied at init, with each channel bound to
 * one GPIO pin. init must run first: it reads each pin number from the interface parameters and
 * opens that pin as an output. Both inquire and exec then use those stored pin numbers. Channel
 * logic is inverted: writing false switches a channel on, and inquire reports the negated pin
 * level so that true means on. exec writes pins and then flushes the interface, while info is not
 * implemented and throws.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

public class x0006x0002_unknown_hl54s extends DeviceInstance
{
  /*------------------------------------------------------------------*/
  //Static Fields OF Class
  private final static ECommandType[] SUPPORTED_CMDS = { ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH };
  /*------------------------------------------------------------------*/
  //Private Fields OF Class
  private int pin1Num, pin2Num, pin3Num, pin4Num;
 /*------------------------------------------------------------------*/
 /**
  * Constructor
  * @param _log Log handler
  * @param _storage Storage reference
  * @param _timeDelta Time delta
  */
  public x0006x0002_unknown_hl54s(
    LogHandler _log, 
    DeviceStorage _storage, 
    long _timeDelta
  )
  {
    super(_log, _storage, _timeDelta);
    
    this.version = "0.0.1";
    
    this.pin1Num = -1;
    this.pin2Num = -1;
    this.pin3Num = -1;
    this.pin4Num = -1;
  }
  /*------------------------------------------------------------------*/
  @Override
  public EProcResult init(
    Instance _parentGateway,
    Interface _iface, 
    HashMap<Integer, String> _params
  )
  {
    EProcResult result = EProcResult.OK;
    
    this.iface  = _iface;
    this.params = _params;
    
    // Each parameter key puts the channel number in the top byte and ORs in the GPIO_PIN id, so
    // channel 3 looks up 0x3000000 | id. A missing key yields null, which parseInt rejects with an
    // exception that lands in the catch below.
    try
    {
      this.pin1Num = Integer.parseInt(_iface.getParams().get(0x1000000 | EParamType.GPIO_PIN.getId()));
      this.iface.gpioOpen(this.pin1Num, EGPIOMode.OUT_VCC);
    
      this.pin2Num = Integer.parseInt(_iface.getParams().get(0x2000000 | EParamType.GPIO_PIN.getId()));
      this.iface.gpioOpen(this.pin2Num, EGPIOMode.OUT_VCC);
    
      this.pin3Num = Integer.parseInt(_iface.getParams().get(0x3000000 | EParamType.GPIO_PIN.getId()));
      this.iface.gpioOpen(this.pin3Num, EGPIOMode.OUT_VCC);
    
      this.pin4Num = Integer.parseInt(_iface.getParams().get(0x4000000 | EParamType.GPIO_PIN.getId()));
      this.iface.gpioOpen(this.pin4Num, EGPIOMode.OUT_VCC);
    } 
    catch(Exception ex)
    {
      // If any step fails, pins read before the failure keep their numbers and later ones stay -1.
      // The call then reports FAULT instead of throwing.
      this.log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }
    
    return result;
  }
  /*------------------------------------------------------------------*/
  @Override
  public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events){
    EProcResult result;
    try
    {   
      // Negation turns the inverted pin level into a channel state, so a low pin is stored as true
      // (on). Keys use the same channel-in-top-byte layout as init.
      _measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), !this.iface.gpioGet(this.pin1Num));
      _measures.put(0x2000000 | EMeasureType.CNTR_PORT.getId(), !this.iface.gpioGet(this.pin2Num));
      _measures.put(0x3000000 | EMeasureType.CNTR_PORT.getId(), !this.iface.gpioGet(this.pin3Num));
      _measures.put(0x4000000 | EMeasureType.CNTR_PORT.getId(), !this.iface.gpioGet(this.pin4Num));
    
      result = EProcResult.OK;
    } 
    catch(Exception ex)
    {
      this.log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }
    
    return result;
  }
  /*------------------------------------------------------------------*/
  @Override
  public EProcResult exec(
    ECommandType _command, 
    int _channelNum,
    byte[] _param 
  )
  {
    EProcResult result = EProcResult.OK;
    
    try
    {
      // The channel is checked before the command, so channel 0 or 5 returns UNSUPPORTED whatever
      // the command is.
      if((1 > _channelNum) || (4 < _channelNum)) return EProcResult.UNSUPPORTED;

      if(!Arrays.asList(SUPPORTED_CMDS).contains(_command)) return EProcResult.UNSUPPORTED;
            
      // ON drives the pin low and OFF drives it high, matching the negation in inquire.
      if(ECommandType.TURN_ON == _command)
      {
        switch(_channelNum)
        {
          case 1  : this.iface.gpioSet(this.pin1Num, false);break;
          case 2  : this.iface.gpioSet(this.pin2Num, false);break;
          case 3  : this.iface.gpioSet(this.pin3Num, false);break;
          case 4  : this.iface.gpioSet(this.pin4Num, false);break;
        }
      } 
      else if(ECommandType.TURN_OFF == _command)
      {
        switch(_channelNum)
        {
          case 1  : this.iface.gpioSet(this.pin1Num, true);break;
          case 2  : this.iface.gpioSet(this.pin2Num, true);break;
          case 3  : this.iface.gpioSet(this.pin3Num, true);break;
          case 4  : this.iface.gpioSet(this.pin4Num, true);break;
        }
      }
      else if(ECommandType.SWITCH == _command)
      {
        switch(_channelNum)
        {
          // The toggle reads the current level and writes its inverse, so an on channel (pin low)
          // becomes off (pin high).
          case 1  : this.iface.gpioSet(this.pin1Num, !this.iface.gpioGet(this.pin1Num));break;
          case 2  : this.iface.gpioSet(this.pin2Num, !this.iface.gpioGet(this.pin2Num));break;
          case 3  : this.iface.gpioSet(this.pin3Num, !this.iface.gpioGet(this.pin3Num));break;
          case 4  : this.iface.gpioSet(this.pin4Num, !this.iface.gpioGet(this.pin4Num));break;
        }
      }

      // Pin writes are pushed out here, once per accepted command; the early UNSUPPORTED returns
      // skip this flush.
      this.iface.flush();
    } 
    catch(Exception ex)
    {
      // Exceptions from the interface are logged and reported as FAULT, not rethrown.
      this.log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }
    
    return result;
  }
  /*------------------------------------------------------------------*/
  @Override
  public EProcResult info(DeviceInfo _info, boolean _uidAddressing ) 
        {
            // Device info is not provided, so callers get an exception rather than a result code.
            throw new UnsupportedOperationException("Not supported yet.");
        }
  /*------------------------------------------------------------------*/
}

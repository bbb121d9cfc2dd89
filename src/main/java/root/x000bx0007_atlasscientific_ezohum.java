/*
 * Driver for a relative humidity sensor reached over I2C with EZO packets. init validates the
 * interface and keeps it in the instance, so it must succeed before inquire uses iface. inquire
 * sends a read request, turns the returned text into a float humidity measure, then sends a sleep
 * command whether or not the read worked. Commands are rejected and info throws.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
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
import ru.p5277.cip.atlas_scientific.ezo.enums.EResponse;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctRead;
import ru.p5277.cip.atlas_scientific.ezo.functions.EZOFunctSleep;

/**
 * Предназначение:
 *
 * | Измерения : [Относительная влажность]
 *
 * | Интерфейсы: [I2C]
 *
 * | Команды   : []
 *
 *
 * | История:
 *
 * | 0.0.1
 *
 *
 */
public class x000bx0007_atlasscientific_ezohum extends DeviceInstance {

  public x000bx0007_atlasscientific_ezohum (LogHandler _log, DeviceStorage _storage, long _timeDelta) {
    super(_log, _storage, _timeDelta);
    version = "0.0.1";
  }

  @Override
  public EProcResult init (Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
    EProcResult result = EProcResult.OK;
    // iface and params are stored before validation, so they stay set even when init returns an
    // error.
    iface = _iface;
    params = _params;
    try {
      if (EInterfaceType.I2C == _iface.getType()) {
        // A missing bus address gives parseInt a null, which throws NumberFormatException and ends
        // as FAULT.
        int i2c_addr = Integer.parseInt(_iface.getParams()
          .get(EParamType.BUS_ADDR.getId()));
        // The address must fit in 7 bits: "112" passes, while "200" or "-1" yields INVALID_DATA.
        if (i2c_addr < 0x00 || i2c_addr > 0x7F)
          result = EProcResult.INVALID_DATA;
      } else if (EInterfaceType.UART == _iface.getType()) {
        result = EProcResult.UNSUPPORTED;
      } else
        result = EProcResult.UNSUPPORTED;
    } catch (Exception ex) {
      log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }
    return result;
  }

  @Override
  public EProcResult inquire (HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
    // Stays INVALID_DATA unless the packet result, the device response and a non-empty reading all
    // check out.
    EProcResult result = EProcResult.INVALID_DATA;
    try {
      Packet reqvPacket = new EZOPacket(new EZOFunctRead());
      Packet respPacket = iface.communicate(reqvPacket, 16, 1200l, true);
      if (EProcResult.OK == respPacket.getResult()) {
        EZOPacket ezoPacket = new EZOPacket(respPacket);
        if (EResponse.SUCCESSFUL_REQUEST == ezoPacket.getResponse()) {
          EZOFunctRead fr = new EZOFunctRead(ezoPacket.getBodyData());
          if (null != fr.getResult() && !fr.getResult()
            .isEmpty()) {
            // Non-numeric text makes parseFloat throw, so the catch turns the result into FAULT.
            _measures.put(EMeasureType.RELATIVE_HUMIDITY.getId(), Float.parseFloat(fr.getResult()));
            result = EProcResult.OK;
          }
        }
      }
    } catch (Exception ex) {
      log(ELogType.ERR, ex);
      result = EProcResult.FAULT;
    }
    // Переводим устройство в спящий режим
    EZOPacket reqvPacket = new EZOPacket(new EZOFunctSleep());
    // The sleep call sits outside the try, so its response is ignored and any exception it throws
    // leaves inquire uncaught.
    iface.communicate(reqvPacket, 0, true);
    return result;
  }

  @Override
  public EProcResult exec (ECommandType _command, int _channelNum, byte[] _param) {
    return EProcResult.UNSUPPORTED;
  }

  @Override
  public EProcResult info (DeviceInfo _info, boolean _uidAddressing) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}

package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;

public class x0001x001c_5277_resetter extends Bus5277DeviceInstance {
  public x0001x001c_5277_resetter(final LogHandler _log, final DeviceStorage _storage, final long _timeDelta) {
    super(_log, _storage, _timeDelta, 4);
    version="0.1";
  }
  /**
   * Аскер для этого бокуса не подходит, ничего не делаем...
   */
  @Override
  protected EProcResult inquireRs485(final HashMap<Integer, Object> _measures, final HashMap<Integer, Event> _events){
    return EProcResult.UNSUPPORTED;
  }
  /**
   * Разбираем обычную посылку.
   */
  @Override
  protected void dataParser(final long _uptime, final byte[] _data, final HashMap<Integer, Object> _measures, final boolean _isEvent) {
    final BodyRaw body = new BodyRaw(_data, 0, _data.length);
    // The first int of the packet is stored as the time delta, under the measure id with 0x1000000
    // set.
    _measures.put(0x1000000 | EMeasureType.TIME_DELTA.getId(), body.getInt());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EProcResult exec(final ECommandType _command, final int _channelNum, final byte[] _param) {
    final byte[] waitParam=new byte[1];
    //Время ожидания из параметров; если не разобрать, остаётся 0
    if(null!=params){
      try{
        // Values outside -128..127 or non-numeric text throw and are
        // swallowed, so the wait byte stays 0.
        waitParam[0]=Byte.parseByte(params.get(EParamType.TIME_TO_WAIT.getId()));
      }catch(final Exception ex){
      }
    }
    // Sends the single wait byte; the allowed-command list holds only EXECUTE.
    return exec(_command, _channelNum, waitParam, 1, new ECommandType[]{ECommandType.EXECUTE});
  }


}

/*
 * Driver for a carbon dioxide concentration sensor on the 5277 bus. It reads one word from each
 * incoming data packet and stores it as a concentration measurement. It turns down every command
 * and every RS-485 poll.
 */
package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;

/**
 * <!--p-->
 * Датчик концентрации углекислого газа с интерфейсом "Система 5277".
 * <ul>
 * <li>Каналы типов {@link EMeasureType#CONCENTRATION CONCENTRATION}</li>
 * </ul>
 * <!--/p-->
 *
 */

public class x0001x001a_5277_co2 extends Bus5277DeviceInstance
{
public x0001x001a_5277_co2(LogHandler _log, DeviceStorage _storage, long _timeDelta)
    {
    super(_log, _storage, _timeDelta, 2);
    version = "0.1";
    }



protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent)
    {
    BodyRaw body = new BodyRaw(_data, 0, _data.length);
    // Only the first word of the payload is read. _uptime and _isEvent do not change the result.
    int value = body.getWord();
    // 65535 - значение отсутствует
    _measures.put(EMeasureType.CONCENTRATION.getId(), 65535 == value ? null : value);
    }



/**
 * Every command is refused, whatever the channel or parameter.
 */
@Override
public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {return EProcResult.UNSUPPORTED;}



/**
 * RS-485 polling leaves _measures and _events untouched.
 */
@Override
protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {return EProcResult.UNSUPPORTED;}

}

/*
 * Turns a DHT11 sensor's raw payload into temperature and relative-humidity measures, keyed by
 * measure-type id, for the bus device base class. Commands go to the base exec with a fixed set of
 * command types, and RS-485 polling reports unsupported.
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
 * Для датчика DHT11. Обеспечивает парсинг входящих данных (температура и относительная влажность) и заносит их в
 * измерения.
 */
public class x0001x0018_5277_dht11 extends Bus5277DeviceInstance {

	public x0001x0018_5277_dht11(final LogHandler _log, final DeviceStorage _storage, final long _timeDelta) {
		super(_log, _storage, _timeDelta, 4);
		version = "0.1";
	}

	@Override
	protected void dataParser(final long _uptime, final byte[] _data, final HashMap<Integer, Object> _measures, final boolean _isEvent) {
		// Both values are read in turn from one BodyRaw spanning the whole payload, temperature
		// first, then humidity.
		BodyRaw body = new BodyRaw(_data, 0, _data.length);
		_measures.put(EMeasureType.TEMPERATURE.getId(), body.getSdnf());
		_measures.put(EMeasureType.RELATIVE_HUMIDITY.getId(), body.getSdnf());
	}

	public EProcResult exec(final ECommandType _command, final int _channelNum, byte[] _param) {
		// Delegates to the base overload, passing the four command types listed here.
		return exec(_command, _channelNum, _param, 1, new ECommandType[]{ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH, ECommandType.SET_TIMER});
	}

	@Override
	protected EProcResult inquireRs485(final HashMap<Integer, Object> _measures, final HashMap<Integer, Event> _events) {
		// Every RS-485 inquiry returns UNSUPPORTED and leaves both maps unchanged.
		return EProcResult.UNSUPPORTED;
	}

}

/*
 * Decodes a device payload into temperature and relative humidity readings, stored in the measures
 * map under their measure ids, while RS-485 inquiry and commands are declined.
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

public class x0001x0003_5277_am2301 extends Bus5277DeviceInstance {
	

	public x0001x0003_5277_am2301(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
		super(_log, _storage, _timeDelta, 4);
		version = "0.2";
	}
	
	
	/**
	 * Reads temperature, then relative humidity from the payload.
	 */
	@Override
	protected void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent) {

		// The reader covers the whole payload from offset 0, and the two getSdnf calls below read
		// from it in turn.
		BodyRaw body = new BodyRaw(_data, 0, _data.length);
		
		// The order decides the mapping: the first value read becomes temperature and the second
		// becomes humidity.
		_measures.put(EMeasureType.TEMPERATURE.getId(), body.getSdnf());
		_measures.put(EMeasureType.RELATIVE_HUMIDITY.getId(), body.getSdnf());
	}

	/**
	 * Always returns UNSUPPORTED and leaves both maps untouched.
	 */
	@Override
	public EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) { return EProcResult.UNSUPPORTED; }
	
	
	/**
	 * Refuses every command with UNSUPPORTED, whatever the channel or parameter bytes.
	 */
	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) { return EProcResult.UNSUPPORTED; }

}

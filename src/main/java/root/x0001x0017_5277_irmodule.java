/*
 * Driver for one device type on the 5277 bus that turns each received packet into measures:
 * non-event packets carry a length byte and a five-byte uptime, from which a wall-clock timestamp
 * in seconds is derived, and every packet's body is stored as a hex string. Commands go through
 * the base class's exec, and RS-485 polling is reported as unsupported.
 */
package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.nio.ByteBuffer;
import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;

@SuppressWarnings("unused")
public class x0001x0017_5277_irmodule extends Bus5277DeviceInstance {
	
	public x0001x0017_5277_irmodule( LogHandler _log, DeviceStorage _storage, long _timeDelta ) {
		super(_log, _storage, _timeDelta, 14);
		version = "0.2";
	}
	
	@Override
	protected void dataParser( long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent ) {
		int offset = 0;
		int bodyLen = _data.length;
		if(!_isEvent) {
			// The first byte is an unsigned body length; zero adds no measures.
			bodyLen = _data[0] & 0xFF;
			if(0 == bodyLen) return;
			offset++;
			// 5-byte big-endian event uptime, padded to a long
			ByteBuffer bb = ByteBuffer.allocate(8);
			// Three zero bytes before the five data bytes make an unsigned eight-byte value, e.g.
			// 00 00 00 01 00 reads as 256, doubled to 512.
			bb.put((byte) 0);
			bb.put((byte) 0);
			bb.put((byte) 0);
			bb.put(_data, offset, 5);
			bb.flip();
			// The five-byte count is doubled before use, and age is then how long ago, in
			// _uptime's units, the event occurred.
			long eventUptime = (bb.getLong() * 2);
			long age = (_uptime - eventUptime);
			_measures.put(EMeasureType.EVENT_TIMESTAMP.getId(), (int)((getCurrentTimeMillis() - age) / 1000));
			// This skips the uptime, so the body starts at offset 6; for events it starts at 0 and
			// spans the whole array.
			offset += 5;
		}
		
		BodyRaw body = new BodyRaw(_data, offset, bodyLen);
		_measures.put(EMeasureType.DATAPACKET.getId(), Utils.printHexBinary(body.getData()));
	}
	
	@Override
	public EProcResult exec( ECommandType _command, int _channelNum, byte[] _param ) {
		// The base exec gets 1 and an array holding only SET_VALUE.
		return exec(_command, _channelNum, _param, 1, new ECommandType[]{ECommandType.SET_VALUE});
	}
	
	@Override
	protected EProcResult inquireRs485( HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events ) {
		// Returns without touching either map.
		return EProcResult.UNSUPPORTED;
	}
	
}

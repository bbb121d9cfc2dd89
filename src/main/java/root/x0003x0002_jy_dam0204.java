/*
 * Drives a two-channel relay module over a serial-style bus, using frames with a bus address, a
 * function code and a CRC. init must run first, since it parses and stores the bus address that
 * every later frame uses. inquire sends a read request (function 0x01) for two coils and reports
 * each coil bit as a boolean measure keyed by channel. exec sends a write (function 0x05) for
 * channel 1 or 2; SWITCH first calls inquire to learn the current state. Both check the reply's
 * address and CRC before returning OK.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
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

public class x0003x0002_jy_dam0204 extends DeviceInstance {

	/**
	 * Commands that exec accepts; any other command returns UNSUPPORTED before any bus traffic.
	 */
	final private static ECommandType SUPPORTED_CMDS[] = new ECommandType[]{ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH};
	/**
	 * Null until init parses it; calling inquire or exec before that throws a
	 * NullPointerException, which is caught and reported as FAULT.
	 */
	private Integer addr = null;

	public x0003x0002_jy_dam0204(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
		super(_log, _storage, _timeDelta);
		this.version = "0.1.4";
	}

	@Override
	public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
		EProcResult result = EProcResult.FAULT;
		this.iface = _iface;
		this.params = _params;
		try {
			// A missing or non-numeric parameter makes parseInt throw, which is logged and gives
			// FAULT; a number outside 0..255 also gives FAULT, but nothing is logged.
			addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
			if ((addr >= 0) && (addr <= 255)) {
				result = EProcResult.OK;
			}
		} catch (Exception ex) {
			log(ELogType.ERR, ex);
		}
		return result;
	}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
		EProcResult result;
		try {
			Packet respPacket, reqvPacket;
			byte[] crc;
			// Asks for two coils starting at coil 0; the two trailing 0xFF bytes only reserve room
			// for the CRC, which is computed over the first six bytes.
			byte[] reqData = new byte[]{addr.byteValue(), 0x01, 0x00, 0x00, 0x00, 0x02, (byte) 0xFF, (byte) 0xFF};
			crc = Utils.CRC16(reqData, 0, reqData.length - 2);
			// The CRC goes out as crc[1] then crc[0]. Reply checks compare in the same order.
			reqData[reqData.length - 2] = crc[1];
			reqData[reqData.length - 1] = crc[0];
			reqvPacket = new Packet(reqData);
			respPacket = iface.communicate(reqvPacket, 6, false);
			if (EProcResult.OK == respPacket.getResult()) {
				result = EProcResult.INVALID_DATA;
				// Address 0 accepts a reply from any device; otherwise the first byte, read
				// unsigned, must equal addr, so 200 matches the byte 0xC8.
				if ((0 == addr.intValue()) || ((respPacket.getData()[0] & 0xFF) == addr.intValue())) {
					crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() -2);
					if ((crc[1] == respPacket.getData()[respPacket.getLength() - 2])
						&& (crc[0] == respPacket.getData()[respPacket.getLength() - 1])) {
						// The channel number sits in the top byte of the key; bit 0 of data byte 3
						// is channel 1 and bit 1 is channel 2, so 0x02 gives channel 1 false and
						// channel 2 true.
						_measures.put(1 << 24 | EMeasureType.CNTR_PORT.getId(), (0 != (respPacket.getData()[3] & 0x01)));
						_measures.put(2 << 24 | EMeasureType.CNTR_PORT.getId(), (0 != (respPacket.getData()[3] & 0x02)));
						result = EProcResult.OK;
					}
				}
			} else {
				result = respPacket.getResult();
			}
		} catch (Exception ex) {
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}

	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
		EProcResult result;
		try {
			if ((1 != _channelNum) && (2 != _channelNum)) {
				return EProcResult.UNSUPPORTED;
			}
			if (!Arrays.asList(SUPPORTED_CMDS).contains(_command)) {
				return EProcResult.UNSUPPORTED;
			}
			if (!(ECommandType.TURN_OFF == _command) && !(ECommandType.TURN_ON == _command) && (ECommandType.SWITCH == _command)) {
			}
			
			Packet respPacket, reqvPacket;
			byte[] crc;
			// Byte 3 is the zero-based coil index (channel 2 sends 0x01); byte 4 is set below to
			// 0xFF for on or 0x00 for off.
			byte[] reqData = new byte[]{addr.byteValue(), 0x05, 0x00, (byte) (_channelNum - 1), (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFF};
			if (ECommandType.TURN_ON == _command) {
				reqData[4] = (byte) 0xFF;
			} else if (ECommandType.TURN_OFF == _command) {
				reqData[4] = (byte) 0x00;
			} else if (ECommandType.SWITCH == _command) {
				// Read the current coil state and write its inverse
				HashMap<Integer, Object> measures = new HashMap<>();
				// Passing null for events works because inquire never reads _events.
				EProcResult readResult = inquire(measures, null);
				if (EProcResult.OK != readResult) {
					return readResult;
				}
				// The key must match the one inquire builds, or get returns null and unboxing
				// throws, which ends as FAULT.
				if ((Boolean) measures.get(_channelNum << 24 | EMeasureType.CNTR_PORT.getId())) {
					reqData[4] = 0x00;
				} else {
					reqData[4] = (byte)0xFF;
				}
			} else {
				return EProcResult.UNSUPPORTED;
			}
			crc = Utils.CRC16(reqData, 0, reqData.length - 2);
			reqData[reqData.length - 2] = crc[1];
			reqData[reqData.length - 1] = crc[0];
			reqvPacket = new Packet(reqData);
			respPacket = iface.communicate(reqvPacket, 8, false);
			if (EProcResult.OK == respPacket.getResult()) {
				result = EProcResult.INVALID_DATA;
				// The reply must echo function 0x05 and the value sent in byte 4; a reply carrying
				// a different value yields INVALID_DATA even when its CRC is correct.
				if (((0 == addr.intValue()) || ((respPacket.getData()[0] & 0xFF) == addr.intValue()))
						&& (0x05 == (respPacket.getData()[1] & 0xFF))
						&& ((reqData[4] & 0xFF) == (respPacket.getData()[4] & 0xFF))) {
					crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);
					if ((crc[1] == respPacket.getData()[respPacket.getLength() - 2])
						&& (crc[0] == respPacket.getData()[respPacket.getLength() - 1])) {
						result = EProcResult.OK;
					}
				}
			} else {
				// A failed exchange passes the interface's own result through unchanged.
				result = respPacket.getResult();
			}
		} catch (Exception ex) {
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}

	@Override
	public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}

/*
 * Driver for a security module on a 5277 bus: it turns each two-byte data frame into door, armed
 * and alarm measures, and reads or writes the module's bus address and key ID. dataParser keeps
 * the last states and times in fields that persist between frames. inquire reads the alarm field
 * to add an extra measure, and exec clears it on DISABLE. getConfiguration makes three requests in
 * a fixed order (INFO, SETTINGS_READ, DATA_READ) and fills records 0–2. setConfiguration either
 * changes the address or writes the key ID from the same records.
 */
package root;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyData;
import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.BodySettingsRead;
import ru.p5277.cip.bus5277.BodySettingsWrite;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x001f_5277_security_module extends Bus5277DeviceInstance {
	
//======================================================================================================
//  private members
//------------------------------------------------------------------------------------------------------
	// last state
	private boolean alarmState = false;
	/**
	 * Set only when the alarm latches; a disarm or DISABLE clears alarmState but leaves this time
	 * as it was.
	 */
	private Long alarmTime = null;
	/**
	 * Null until the first frame arrives, so dataParser treats the first frame as a change.
	 */
	private Boolean armedState = null;
	private Long armedTime = null;
	private Long unarmedTime = null;// не ставится при создании
	private Boolean doorState = null;
	/**
	 * Set only when the door flag reads false, including a first frame that reads false.
	 */
	private Long doorTime = null;	
	
//======================================================================================================
//  constructor
//------------------------------------------------------------------------------------------------------
	public x0001x001f_5277_security_module(LogHandler _log, DeviceStorage _storage, 
			long _timeDelta) {
		super(_log, _storage, _timeDelta, 2);
		version = "0.3";
	}

//======================================================================================================
//  overrides\implements
//------------------------------------------------------------------------------------------------------	
	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
		// additional check alarm
		if (alarmState) {
			// заглушка для умолчательной реакции
			_measures.put(0x2000000 | EMeasureType.DATA_PORT.getId(), true);
		}
		// The extra measure is added before the base class fills in the rest of the maps.
		return super.inquire(_measures, _events);
	}

	@Override
	protected void dataParser(long _timestamp, byte[] _data, HashMap<Integer, Object> _measures,
			boolean _isEvent) {
		// The first byte read gives the door flag and the second the armed flag, each from bit 0
		// only; other bits are ignored.
		BodyRaw br = new BodyRaw(_data, 0, _data.length);
		boolean newDoorState = 0 != (br.getByte() & 0x01);
		boolean newArmedState = 0 != (br.getByte() & 0x01);
		// The null test makes the first frame always store the door state.
		if ((null == doorState) || (newDoorState != doorState)) {
			if (!newDoorState) doorTime = _timestamp;
			doorState = newDoorState;
		}
		// Arming stores armedTime; disarming stores unarmedTime and unlatches the alarm, so a
		// later arm with the door flag false raises a new alarm.
		if ((null == armedState) || (newArmedState != armedState)) {
			if (newArmedState) {
				armedTime = _timestamp;
			}
			else {
				unarmedTime = _timestamp;
				// сбрасывать алярм при дизарме
				alarmState = false;
			}
			armedState = newArmedState;
		}
		
		// The alarm latches once and keeps its first time. Example: bytes 0x00, 0x01 give door
		// false and armed true, so alarmState becomes true with alarmTime set to this frame's
		// timestamp. Both fields are non-null here because the steps above set them.
		if (armedState && !doorState && !alarmState) {
			alarmState = true;
			alarmTime = _timestamp;
		}
		
		//  всегда передаем все три состояния 
			_measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), armedState);
			_measures.put(0x1000000 | EMeasureType.DATA_PORT.getId(), doorState);
			_measures.put(EMeasureType.IS_ALARM.getId(), alarmState);
			
			_measures.put(0x1000000 | EMeasureType.UNLOCK_TIMESTAMP.getId(), doorTime);
			_measures.put(0x2000000 | EMeasureType.LOCK_TIMESTAMP.getId(), armedTime);
			_measures.put(0x2000000 | EMeasureType.UNLOCK_TIMESTAMP.getId(), unarmedTime);
			_measures.put(0x3000000 | EMeasureType.LOCK_TIMESTAMP.getId(), alarmTime);

	}

	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
		// Жестко залочено все, кроме канала 1
		if (1 == _channelNum) {
			// убираем тревогу по команде DISABLE
			if (ECommandType.DISABLE == _command) {alarmState = false;}
			// Only ENABLE and DISABLE pass through to the base exec on channel 1; every other
			// channel is UNSUPPORTED.
			return exec(_command, 
					_channelNum, _param, 
					1,
					new ECommandType[] { ECommandType.ENABLE, ECommandType.DISABLE });
		}
		return EProcResult.UNSUPPORTED;
	}	

	@Override
	protected EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
		// пока не сделано
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult getConfiguration(
			HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
		// Stays INVALID_DATA whenever a response is neither OK nor NO_ANSWER.
		EProcResult result = EProcResult.INVALID_DATA;
		try {
			Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(
					new Bus5277Packet(EFunc.INFO, addr), 36, 20L, false);
			if (EResp.OK == respB5p.getResp()) {
				BodyInfo bi = new BodyInfo(respB5p.getBody().getData(), 0);
				// чтение матрицы настроек (номер, id keyId)
				respB5p = (Bus5277Packet) iface.communicate(
						new Bus5277Packet(EFunc.SETTINGS_READ, addr, new BodySettingsRead(0, 6)), 10, 20L, false);
				if (EResp.OK == respB5p.getResp()) {
					// сохранение установки keyId
					BodyRaw br = respB5p.getBody();
					// The first 6 bytes of the settings block hold the configured key ID.
					byte[] keyId = br.getPart(6);
					// чтение данных (для обновления)
					respB5p = (Bus5277Packet) iface.communicate(
							new Bus5277Packet(EFunc.DATA_READ, addr, new BodyData(0, 8)), 12, 20L, false);
					if (EResp.OK == respB5p.getResp()) {
						// выборка последнего считанного кода
						br = respB5p.getBody();
						// The DATA_READ body is laid out as 5 skipped bytes, then 2 more skipped
						// bytes, then the 6-byte last key, which covers bytes 7 to 12.
						br.getPart(5);// пропускаем первые 5 байт
						br.getPart(2);// пропускаем 2 байта, т.к. длина ключа 6 
						byte[] lastKeyId = br.getPart(6);
						// сохранение данных
						_records.put(0, new TextfieldCR(0, ECRName.ADDRESS.getText(_lang), Integer.toString(bi.getBusAddr()), "\\d"));
						_records.put(1, new TextfieldCR(1, ECRName.LAST_KEY_ID.getText(_lang), 
								Utils.printHexBinary(lastKeyId), "", true));
						_records.put(2, new TextfieldCR(2, ECRName.KEY_ID.getText(_lang), Utils.printHexBinary(keyId),
								"[0-9|a-f|A-F]{12}"));// проверка формата
						result = EProcResult.OK;
					}
					else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
				}
				else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
			}
			else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
		} catch (Exception ex) {
			log(ELogType.ERR, ex);
			// A failure in any of the three requests is logged and reported as FAULT, with no
			// records left partly filled.
			result = EProcResult.FAULT;
		}
		return result;
	}

	@Override
	public EProcResult setConfiguration(
			HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
		EProcResult result = EProcResult.INVALID_DATA;
		try {
			// изменение адреса идет отдельным запросом ADDR_SET
			int newAddr = Integer.parseInt(_records.get(0).getValue());
			// A successful address change returns at once, so the key ID is not written in the
			// same call. Any response other than OK or NO_ANSWER falls through to the key write at
			// the current address.
			if (newAddr != addr) {
				result = EProcResult.INVALID_DATA;
				// The address is cast to one byte, so values above 255 wrap; for example, 300
				// becomes 44.
				BodyRaw body = new BodyRaw(new byte[] {(byte)newAddr}, 0, 1);
				Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(
						new Bus5277Packet(EFunc.ADDR_SET, addr, body), 4, 20L, false);
				if (EResp.OK == respB5p.getResp()) {
					// если сменили адрес просто выходим с кодом
					return EProcResult.OK;
				} else if (EResp.NO_ANSWER == respB5p.getResp())
					return EProcResult.TIMEOUT;
			}
			// отправка матрицы - устанавливаем KEY_ID (КОНСТАНТЫ)
			byte[] data = Utils.parseHexBinary(_records.get(2).getValue());
			Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(
					new Bus5277Packet(EFunc.SETTINGS_WRITE,addr , new BodySettingsWrite(0, data)), 4, 20L, false);
			if (EResp.OK == respB5p.getResp()) result = EProcResult.OK;
			else if (EResp.NO_ANSWER == respB5p.getResp()) result = EProcResult.TIMEOUT;
			
		} catch (Exception ex) {
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}
}

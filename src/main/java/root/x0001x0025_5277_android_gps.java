package root;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceEvInstance;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import ru.pp.w5277c.json.JNumber;
import ru.pp.w5277c.json.JObject;

public class x0001x0025_5277_android_gps extends DeviceEvInstance {

	/**
	 * Конструктор
	 * 
	 * @param _log
	 *            Логгировщик
	 * @param _storage
	 *            Хранилище конфигурационных свойств
	 * @param _timeDelta
	 *            Рассогласование типового и локального времени
	 */
	public x0001x0025_5277_android_gps(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
		super(_log, _storage, _timeDelta);

		version = "0.1";
	}
	
	/**
	 * Команда запроса измерений
	 * 
	 * @param _measures
	 *            Справочник измерений номер измерения <> его значение
	 * @param _events
	 *            Справочник событий номер канала < событие
	 */
	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
		JObject jobj=new JObject();
		// Period is held in milliseconds and sent in whole minutes, truncated toward zero: 300000
		// ms gives 5 and 90000 ms gives 1. With no period set, 0 is sent.
		jobj.add(new JNumber("period",(int) ((null==period)?0:period.getPeriod()/60000)));
		Packet reqvPacket = new Packet(jobj.toString().getBytes(StandardCharsets.UTF_8));
		lh.log(ELogType.DBG, toString(), "iface:" + iface.toString());
		Packet respPacket = iface.communicate(reqvPacket, 0x1000, 15 * 1000, false);
		lh.log(ELogType.DBG, toString(), "result:" + respPacket.getResult());
		// A PARTIAL response is parsed the same way as OK. Any other result is returned unchanged,
		// and _measures is not touched.
		if ((EProcResult.OK == respPacket.getResult())||(EProcResult.PARTIAL == respPacket.getResult())) {
			return event(respPacket, _measures);
		} else {
			return respPacket.getResult();
		}

	}

	/**
	 * Команда выполнения
	 * 
	 * @param _command
	 *            Выполняемая команда
	 * @param _channelNum
	 *            Номер канала
	 * @param _param
	 *            Аргументы команды
	 * @return Результат
	 */
	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * Получение доступной информации об устройстве
	 * 
	 * @param _info
	 *            Полученная информация
	 * @return Результат выполнения операции
	 */
	@Override
	public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * Событие илициализации приемника
	 * 
	 * @param dh
	 *            Обработчик устройств
	 */
	@Override
	public void receiverInit(DeviceHandler dh) {
	}
	
	/**
	 * Разбор JSON-пакета с измерениями
	 * 
	 * @param _packet
	 *            Полученный пакет
	 * @param _measures
	 *            Справочник измерений номер измерения <> его значение
	 * @return Результат
	 */
	public EProcResult event(Packet _packet, HashMap<Integer, Object> _measures) {
		try {
			// Any failure in decoding or reading a field is logged and reported as FAULT. Entries
			// already put into _measures before the failure stay there.
			JObject jObj = new JObject(JObject.str2reader(new String(_packet.getData(), StandardCharsets.UTF_8)));
			
			// Latitude and longitude are stored as strings, and the remaining fields as ints. A
			// missing key adds nothing and leaves any existing entry for that measure unchanged.
			if(jObj.contains("lat")) _measures.put(EMeasureType.LATITUDE.getId(), jObj.getString("lat"));
			if(jObj.contains("lon")) _measures.put(EMeasureType.LONGITUDE.getId(), jObj.getString("lon"));
			if(jObj.contains("alt")) _measures.put(EMeasureType.ALTITUDE.getId(),jObj.getInt("alt"));
			if(jObj.contains("sat")) _measures.put(EMeasureType.SATELLITES_IN_USED.getId(),jObj.getInt("sat"));
			if(jObj.contains("crs")) _measures.put(EMeasureType.COURSE.getId(),jObj.getInt("crs"));
			if(jObj.contains("spd")) _measures.put(EMeasureType.SPEED.getId(),jObj.getInt("spd"));
			if(jObj.contains("bat")) _measures.put(EMeasureType.BATTERY_LEVEL.getId(),jObj.getInt("bat"));

			// OK is returned even when the packet held none of the known keys.
			return EProcResult.OK;
		} catch (Exception ex) {
			lh.log(ELogType.ERR, this.toString(), ex);
			return EProcResult.FAULT;
		}
	}
}

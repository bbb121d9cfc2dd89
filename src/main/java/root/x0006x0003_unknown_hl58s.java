/*
 * Drives an eight-channel output board through GPIO pins of a parent interface, where channel N
 * maps to one pin. init reads eight pin numbers from the interface parameters, keyed by channel
 * number in the top bits, and opens each pin as an output. inquire reports every channel's state,
 * and exec turns one channel on or off or toggles it, then flushes. Pins are active-low: exec
 * writes false to turn a load on, and inquire inverts the read level so that true means on. init
 * must run first, because until then every pin field holds -1.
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

public class x0006x0003_unknown_hl58s extends DeviceInstance
{
	//поддерживаемые команды
	private static final ECommandType[] SUPPORTED_CMDS = new ECommandType[]{
			ECommandType.TURN_OFF,
			ECommandType.TURN_ON,
			ECommandType.SWITCH,
	};
	
	//настроечные параметры
	//номера выводов, к которым подключены ключи
	private int pin1Num = -1;
	/**
	 * Each pinN field holds the GPIO pin number for channel N and stays -1 until init parses it.
	 */
	private int pin2Num = -1;
	private int pin3Num = -1;
	private int pin4Num = -1;
	private int pin5Num = -1;
	private int pin6Num = -1;
	private int pin7Num = -1;
	private int pin8Num = -1;


	public x0006x0003_unknown_hl58s(LogHandler _log, DeviceStorage _storage, long _timeDelta)
	{
		super(_log, _storage, _timeDelta);
		this.version = "0.0.1";
	}


	/**
	 * Channel N's pin number is read from the key 0xN000000 combined with the GPIO_PIN id; for
	 * channel 3 the key is 0x3000000 | GPIO_PIN id. Pins are parsed and opened in order 1 to 8. A
	 * missing key gives null, and Integer.parseInt then throws NumberFormatException. Any failure
	 * stops the sequence at that channel and returns FAULT, so the earlier pins stay open and the
	 * later fields keep -1.
	 */
	@Override
	public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)
	{
		EProcResult result = EProcResult.OK;
		this.iface = _iface;
		this.params = _params;

		try
		{
			//получаем номер 1 вывода порта
			String val = _iface.getParams().get(0x1000000 | EParamType.GPIO_PIN.getId());
			pin1Num = Integer.parseInt(val);
			iface.gpioOpen(pin1Num, EGPIOMode.OUT_VCC);

			//получаем номер 2 вывода порта
			val = _iface.getParams().get(0x2000000 | EParamType.GPIO_PIN.getId());
			pin2Num = Integer.parseInt(val);
			iface.gpioOpen(pin2Num, EGPIOMode.OUT_VCC);

			//получаем номер 3 вывода порта
			val = _iface.getParams().get(0x3000000 | EParamType.GPIO_PIN.getId());
			pin3Num = Integer.parseInt(val);
			iface.gpioOpen(pin3Num, EGPIOMode.OUT_VCC);

			//получаем номер 4 вывода порта
			val = _iface.getParams().get(0x4000000 | EParamType.GPIO_PIN.getId());
			pin4Num = Integer.parseInt(val);
			iface.gpioOpen(pin4Num, EGPIOMode.OUT_VCC);

			//получаем номер 5 вывода порта
			val = _iface.getParams().get(0x5000000 | EParamType.GPIO_PIN.getId());
			pin5Num = Integer.parseInt(val);
			iface.gpioOpen(pin5Num, EGPIOMode.OUT_VCC);

			//получаем номер 6 вывода порта
			val = _iface.getParams().get(0x6000000 | EParamType.GPIO_PIN.getId());
			pin6Num = Integer.parseInt(val);
			iface.gpioOpen(pin6Num, EGPIOMode.OUT_VCC);

			//получаем номер 7 вывода порта
			val = _iface.getParams().get(0x7000000 | EParamType.GPIO_PIN.getId());
			pin7Num = Integer.parseInt(val);
			iface.gpioOpen(pin7Num, EGPIOMode.OUT_VCC);

			//получаем номер 8 вывода порта
			val = _iface.getParams().get(0x8000000 | EParamType.GPIO_PIN.getId());
			pin8Num = Integer.parseInt(val);
			iface.gpioOpen(pin8Num, EGPIOMode.OUT_VCC);
		}
		catch(Exception ex)
		{
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}


	/**
	 * Measures use the same channel-in-top-bits keying with the CNTR_PORT id, and each value is
	 * the negated pin level. A low pin therefore reports true, matching exec, where TURN_ON writes
	 * false. If any read throws, the result is FAULT and the map may already hold the earlier
	 * channels.
	 */
	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
	{
		EProcResult result;
		try
		{
			//возвращаем состояние 1 ключа
			_measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin1Num));
			//возвращаем состояние 2 ключа
			_measures.put(0x2000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin2Num));
			//возвращаем состояние 3 ключа
			_measures.put(0x3000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin3Num));
			//возвращаем состояние 4 ключа
			_measures.put(0x4000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin4Num));
			//возвращаем состояние 5 ключа
			_measures.put(0x5000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin5Num));
			//возвращаем состояние 6 ключа
			_measures.put(0x6000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin6Num));
			//возвращаем состояние 7 ключа
			_measures.put(0x7000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin7Num));
			//возвращаем состояние 8 ключа
			_measures.put(0x8000000 | EMeasureType.CNTR_PORT.getId(), !iface.gpioGet(pin8Num));
			result = EProcResult.OK;
		}
		catch(Exception ex)
		{
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}


	/**
	 * The channel range is checked before the command, and both checks return UNSUPPORTED before
	 * any pin is touched or flushed; for example, channel 0 or 9 is rejected whatever the command.
	 */
	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
	{
		EProcResult result = EProcResult.OK;
		try
		{
			//если номер выхода меньше 1 или больше 8
			if(1 > _channelNum || 8 < _channelNum) return EProcResult.UNSUPPORTED;

			//если команда не поддерживается...
			if(!Arrays.asList(SUPPORTED_CMDS).contains(_command)) return EProcResult.UNSUPPORTED;

			//если включение нагрузки
			if(ECommandType.TURN_ON == _command)
			{
				// TURN_ON drives the pin low (false), because the outputs are active-low.
				switch (_channelNum)
				{
					case 1: iface.gpioSet(pin1Num, false);
						break;
					case 2: iface.gpioSet(pin2Num, false);
						break;
					case 3: iface.gpioSet(pin3Num, false);
						break;
					case 4: iface.gpioSet(pin4Num, false);
						break;
					case 5: iface.gpioSet(pin5Num, false);
						break;
					case 6: iface.gpioSet(pin6Num, false);
						break;
					case 7: iface.gpioSet(pin7Num, false);
						break;
					case 8: iface.gpioSet(pin8Num, false);
						break;
				}
			}
			//если выключение нагрузки
			else if(ECommandType.TURN_OFF == _command)
			{
				// TURN_OFF drives the pin high (true), which inquire then reports as false.
				switch (_channelNum)
				{
					case 1: iface.gpioSet(pin1Num, true);
						break;
					case 2: iface.gpioSet(pin2Num, true);
						break;
					case 3: iface.gpioSet(pin3Num, true);
						break;
					case 4: iface.gpioSet(pin4Num, true);
						break;
					case 5: iface.gpioSet(pin5Num, true);
						break;
					case 6: iface.gpioSet(pin6Num, true);
						break;
					case 7: iface.gpioSet(pin7Num, true);
						break;
					case 8: iface.gpioSet(pin8Num, true);
						break;
				}
			}
			//если переключение состояния нагрузки
			else if(ECommandType.SWITCH == _command)
			{
				// SWITCH reads the current level and writes its inverse; for example, channel 2
				// reading true (off) is set to false (on).
				switch (_channelNum)
				{
					case 1: iface.gpioSet(pin1Num, !iface.gpioGet(pin1Num));
						break;
					case 2: iface.gpioSet(pin2Num, !iface.gpioGet(pin2Num));
						break;
					case 3: iface.gpioSet(pin3Num, !iface.gpioGet(pin3Num));
						break;
					case 4: iface.gpioSet(pin4Num, !iface.gpioGet(pin4Num));
						break;
					case 5: iface.gpioSet(pin5Num, !iface.gpioGet(pin5Num));
						break;
					case 6: iface.gpioSet(pin6Num, !iface.gpioGet(pin6Num));
						break;
					case 7: iface.gpioSet(pin7Num, !iface.gpioGet(pin7Num));
						break;
					case 8: iface.gpioSet(pin8Num, !iface.gpioGet(pin8Num));
						break;
				}
			}
			// flush runs only for a channel and command that passed both checks, since the early
			// returns skip it.
			iface.flush();
		}
		catch(Exception ex)
		{
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}


	/**
	 * Callers get an UnsupportedOperationException here rather than a FAULT result.
	 */
	@Override
	public EProcResult info(DeviceInfo _info, boolean _uidAddressing)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}

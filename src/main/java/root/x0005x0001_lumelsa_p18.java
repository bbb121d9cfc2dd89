package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class x0005x0001_lumelsa_p18 extends DeviceInstance
{
	private Integer addr= null;
	private long viaPacketsDelay= 0;

	/**
	 * Полноартибутный конструктор для создания в памяти с произвольными параметрами
         * 
	 * @param _log
         *		основной обработчик сообщений для логгирования 
	 * @param _storage
         *		данные устройств для совместного доступа
	 */
	public x0005x0001_lumelsa_p18( LogHandler _log, DeviceStorage _storage, long _timeDelta)
	{
		super( _log, _storage, _timeDelta);

		this.version= "0.1.4";
	}

	/**
	 * Основная процедура инициализации
	 * @param _iface
	 *		интерфейс для осуществления коммуникаций
	 * @param _params
	 *		параметры инстанса (ранее заданные)
	 * @return
	 *		EProcResult.OK, если адрес на шине корректен (0..255), иначе EProcResult.FAULT
	 */
	@Override
	public EProcResult init( Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)
	{
		EProcResult result= EProcResult.FAULT;
			
		iface= _iface;
		params= _params;
		
		try
		{
			addr= Integer.parseInt( _iface.getParams().get( EParamType.BUS_ADDR.getId()));
			// An out-of-range address is still kept in addr, but init reports FAULT.
			if( 0 <= addr && 255 >= addr)
				result= EProcResult.OK;
		}
		catch( Exception ex)
		{
			log( ELogType.ERR, ex);
		}
		
		try
		{
			// If the delay is missing or not a number, it stays 0 and no pause is made.
			viaPacketsDelay= Integer.parseInt( _iface.getParams().get( EParamType.VIA_PACKETS_DELAY.getId()));
		}
		catch( Exception ex)
		{
		}
		
		return result;
	}

	/**
	 * Процедура получения данных для доступа пользователя
	 * @param _measures
	 *		значения параметров экземпляра
	 * @param _events 
	 *		обнаруженные события
	 * @return 
	 *		EProcResult.OK, если все ОК
	 *		иначе код ошибки
	 */
	@Override
	public EProcResult inquire( HashMap <Integer, Object> _measures, HashMap <Integer, Event> _events)
	{
		// If an address, function or CRC check fails, INVALID_DATA is returned.
		EProcResult result= EProcResult.INVALID_DATA;
		
		try
		{
			// температура
			byte[] reqData= new byte[]{addr.byteValue(), 3, 29, 77, 0, 4, (byte)0xff, (byte)0xff};
			byte[] crc= c5277_interfaces.Utils.CRC16( reqData, 0, reqData.length - 2);
			// The CRC is stored with crc[1] in the second-to-last byte and crc[0] in the last. The
			// response check mirrors this order, so both sides must change together.
			reqData[ reqData.length - 1]= crc[0];
			reqData[ reqData.length - 2]= crc[1];

			Packet reqvPacket= new Packet( reqData);
			Packet respPacket= iface.communicate( reqvPacket, 21, false);
			if( EProcResult.OK == respPacket.getResult())
			{
				// A bus address of 0 accepts a reply from any address. Otherwise the first reply
				// byte must equal addr.
				if( 0 == addr || (respPacket.getData()[ 0] & 0xff) == addr)
				{
					if(( respPacket.getData()[ 1] & 0xff) == 3)
					{
						crc= c5277_interfaces.Utils.CRC16( respPacket.getData(), 0, respPacket.getLength() - 2);
						// The check uses the same byte order as the request: crc[0] must match the
						// last byte and crc[1] the one before it.
						if( crc[0] == respPacket.getData()[ respPacket.getLength() - 1] && crc[1] == respPacket.getData()[ respPacket.getLength() - 2])
						{
							// The value is read from bytes 3 to 6 of the reply as a float, in
							// ByteBuffer's default big-endian order.
							ByteBuffer bb= ByteBuffer.wrap( respPacket.getData(), 3, 4);
							Float temp= bb.getFloat();

							// RH
							reqData= new byte[]{addr.byteValue(), 3, 29, 78, 0, 4, (byte)0xff, (byte)0xff};
							crc= c5277_interfaces.Utils.CRC16( reqData, 0, reqData.length - 2);
							reqData[ reqData.length - 1]= crc[0];
							reqData[ reqData.length - 2]= crc[1];

                                                        // The pause between the two requests happens only
                                                        // when a nonzero delay was configured.
                                                        if( 0 != viaPacketsDelay)
                                                            Thread.sleep( viaPacketsDelay);
                                                        
							reqvPacket= new Packet( reqData, reqData.length);
							respPacket= iface.communicate( reqvPacket, 21, false);
							if( EProcResult.OK == respPacket.getResult())
							{
								if( 0 == addr || (respPacket.getData()[ 0] & 0xff) == addr)
								{
									if( (respPacket.getData()[ 1] & 0xff) == 3)
									{
										crc= c5277_interfaces.Utils.CRC16( respPacket.getData(), 0, respPacket.getLength() - 2);
										if( crc[0] == respPacket.getData()[ respPacket.getLength() - 1] && crc[1] == respPacket.getData()[ respPacket.getLength() - 2])
										{
											bb= ByteBuffer.wrap( respPacket.getData(), 3, 4);
											Float hum= bb.getFloat();

											// Both measures are stored only when both replies pass
											// every check, so a partial failure leaves _measures
											// untouched.
											_measures.put( EMeasureType.TEMPERATURE.getId(), temp);
											_measures.put( EMeasureType.RELATIVE_HUMIDITY.getId(), hum);

											result= EProcResult.OK;
										}
									}
								}
							}
							else
								result= respPacket.getResult();
						}
					}
				}
			}
			else
				result= respPacket.getResult();
		}
		catch( Exception ex)
		{
			log( ELogType.ERR, ex);
			// Any exception gives FAULT, including a parse failure in init that left addr null and
			// an interrupted sleep.
			result= EProcResult.FAULT;
		}
		
		return result;
	}

	/**
	 * Процедура управления иснтансом
	 * 
	 * @param _command
	 *		код команды
	 * @param _channelNum
	 *		целочисленный идентификатор канала
	 * @param _param
	 *		данные для передачи инстансу
	 * @return
	 *		всегда EProcResult.UNSUPPORTED
	 */
	@Override
	public EProcResult exec( ECommandType _command, int _channelNum, byte[] _param)
	{
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * Процедура получения тех. параметров (не поддерживается)
	 * 
	 * @param _info
	 *		возвращаемые данные по устройству
	 * @param _uidAddressing
	 *		признак того, что нужно опрашивать устройство по bus_addr/uid (на шине RS485 их может быть несколько)
	 * @throws UnsupportedOperationException
	 *		всегда
	 */
	@Override
	public EProcResult info( DeviceInfo _info, boolean _uidAddressing)
	{
		throw new UnsupportedOperationException( "Not supported yet.");
	}
}

package root;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.math.BigDecimal;
import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.BodyRaw;
import ru.p5277.cip.bus5277.BodySettingsRead;
import ru.p5277.cip.bus5277.BodySettingsWrite;
import ru.p5277.cip.bus5277.Bus5277DeviceInstance;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public class x0001x0023_5277_ds18b20x4 extends Bus5277DeviceInstance 
{
	/** конструктор
	 * @param _log журнал
	 * @param _storage хранилище
	 * @param _timeDelta разница времени между сервером и абонентом
	 */
	public x0001x0023_5277_ds18b20x4( LogHandler _log, DeviceStorage _storage,
		long _timeDelta )
		{ super( _log, _storage, _timeDelta, 8 );
		version = "0.2";
		}
	/** разбор входных данных
	 * @param _data входные данные
	 * @param _measures полученные измерения
	 */
	@Override protected void dataParser( long _uptime,
		byte[] _data, HashMap< Integer, Object > _measures, boolean _isEvent )
		{ BodyRaw body = new BodyRaw( _data, 0, _data.length );
		// The top byte (1..4) keeps the four sensors' temperatures apart, since all four share one
		// measure type id.
		_measures.put( 0x1000000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf() );
		_measures.put( 0x2000000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf() );
		_measures.put( 0x3000000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf() );
		_measures.put( 0x4000000 | EMeasureType.TEMPERATURE.getId(), body.getSdnf() );
		}
	/** опрос ведомых по RS485
	 * @param _measures полученные измерения
	 * @return результат обработки
	 */
	@Override public EProcResult inquireRs485(
		HashMap< Integer, Object > _measures, HashMap< Integer, Event > _events )
		{ return EProcResult.UNSUPPORTED;
		}
	/** выполнение команды
	 * @param _command код команды
	 * @param _channelNum номер канала
	 * @param _param параметр
	 * @return результат исполнения
	 */
	@Override public EProcResult exec( ECommandType _command,
		int _channelNum, byte[] _param )
		{ return EProcResult.UNSUPPORTED;
		}
	/** чтение настроечных параметров
	 * @param _records конфигурационные записи, заполняемые прочитанными значениями
	 * @param _uidAddressing признак использования UID вместо адреса
	 * @param _lang код языка
	 * @return результат чтения
	 */
	@Override public EProcResult getConfiguration( HashMap< Integer,
		ConfigurationRecord > _records, boolean _uidAddressing, ELang _lang )
		{ EProcResult result = EProcResult.INVALID_DATA;
		try
			{ // опрос устройства
			Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
				new Bus5277Packet( EFunc.INFO, addr ), Bus5277Packet.HEADER_SIZE+33, 20, false );
			
			// Any reply other than OK or NO_ANSWER leaves the result as INVALID_DATA.
			if( EResp.OK == respB5p.getResp() )
				{ BodyInfo bi = new BodyInfo( respB5p.getBody().getData(), 0 );

				respB5p = (Bus5277Packet)iface.communicate(
					new Bus5277Packet( EFunc.SETTINGS_READ, addr,
						new BodySettingsRead( 0, 8 ) ), Bus5277Packet.HEADER_SIZE+7, 20, false );
				
				if( EResp.OK == respB5p.getResp() )
					{ BodyRaw br = respB5p.getBody();

					_records.put( 0, new TextfieldCR( 0,
						ECRName.ADDRESS.getText( _lang ), Integer.toString(bi.getBusAddr()),
						"\\d" ) );

					// The pattern limits the magnitude to 0..255 with at most two decimals, so the
					// whole part fits the single byte written by setConfiguration.
					_records.put( 1, new TextfieldCR( 1,
						ECRName.TEMP_OFFSET.getText( _lang ) + "1",
						Float.toString(br.getSdnf().floatValue()),
						"^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b" ) );
					_records.put( 2, new TextfieldCR( 2,
						ECRName.TEMP_OFFSET.getText( _lang ) + "2",
						Float.toString(br.getSdnf().floatValue()),
						"^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b" ) );
					_records.put( 3, new TextfieldCR( 3,
						ECRName.TEMP_OFFSET.getText( _lang ) + "3",
						Float.toString(br.getSdnf().floatValue()),
						"^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b" ) );
					_records.put( 4, new TextfieldCR( 4,
						ECRName.TEMP_OFFSET.getText( _lang ) + "4",
						Float.toString(br.getSdnf().floatValue()),
						"^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b" ) );
					
					result = EProcResult.OK;
					}
				else if( EResp.NO_ANSWER == respB5p.getResp() )
					result = EProcResult.TIMEOUT;
				}
			else
				if( EResp.NO_ANSWER == respB5p.getResp() )
					result = EProcResult.TIMEOUT;
			}
		catch( Exception ex )
			{ log( ELogType.ERR, ex );
			// Every exception, including a failed cast or parse, is logged and reported as FAULT.
			result = EProcResult.FAULT;
			}
		
		return result;
		}
	/** модификация настроечных параметров
	 * @param _records конфигурационные записи для применения
	 * @param _uidAddressing признак использования UID вместо адреса
	 * @param _lang код языка
	 * @return результат применения
	 */
	@Override public EProcResult setConfiguration( HashMap< Integer,
		ConfigurationRecord > _records, boolean _uidAddressing, ELang _lang )
		{ EProcResult result = EProcResult.INVALID_DATA;
		try
			{ // смена адреса
			// A missing record or a non-numeric value throws here and ends as FAULT.
			int newAddr = Integer.parseInt( _records.get(0).getValue() );

			// The address is changed only when it differs, and the request still goes to the
			// current address.
			if( newAddr != addr )
				{ result = EProcResult.INVALID_DATA;
				
				BodyRaw body = new BodyRaw( new byte[]{ (byte)newAddr }, 0, 1 );
				Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
					new Bus5277Packet( EFunc.ADDR_SET, addr, body ), Bus5277Packet.HEADER_SIZE+1, 20, false );

				// Any reply other than OK or NO_ANSWER returns INVALID_DATA, and no offsets are
				// written.
				if( EResp.NO_ANSWER == respB5p.getResp() )
					return EProcResult.TIMEOUT;
				else
					if( EResp.OK != respB5p.getResp() )
						return result;
				}

			int value;
			float floatValue;
			// The eight bytes cover the same block that getConfiguration reads at offset 0, length
			// 8.
			byte[] data = new byte[ 8 ];

			floatValue = Float.parseFloat( _records.get(1).getValue() );
			// Each offset is stored as hundredths of its magnitude. Rounding half up to whole
			// hundredths absorbs float error, so 0.29 gives 29 and not 28. For
			// example, -1.25 becomes 125.
			value = new BigDecimal( Math.abs( floatValue )*100 )
				.setScale( 0, BigDecimal.ROUND_HALF_UP ).intValue();
			// Two bytes per channel. The first holds the whole part of the magnitude, for example
			// 1 for -1.25.
			data[0] = (byte)(value / 100);
			// The low seven bits hold the hundredths (0..99, always below 128), and bit 7 marks a
			// negative offset. For -1.25 this is 25 | 0x80 = 0x99.
			data[1] = (byte)((value % 100) | ((floatValue >= 0) ? 0 : (1 << 7)));

			floatValue = Float.parseFloat( _records.get(2).getValue() );
			value = new BigDecimal( Math.abs( floatValue )*100 )
				.setScale( 0, BigDecimal.ROUND_HALF_UP ).intValue();
			data[2] = (byte)(value / 100);
			data[3] = (byte)((value % 100) | ((floatValue >= 0) ? 0 : (1 << 7)));
			
			floatValue = Float.parseFloat( _records.get(3).getValue() );
			value = new BigDecimal( Math.abs( floatValue )*100 )
				.setScale( 0, BigDecimal.ROUND_HALF_UP ).intValue();
			data[4] = (byte)(value / 100);
			data[5] = (byte)((value % 100) | ((floatValue >= 0) ? 0 : (1 << 7)));

			floatValue = Float.parseFloat( _records.get(4).getValue() );
			value = new BigDecimal( Math.abs( floatValue )*100 )
				.setScale( 0, BigDecimal.ROUND_HALF_UP ).intValue();
			data[6] = (byte)(value / 100);
			data[7] = (byte)((value % 100) | ((floatValue >= 0) ? 0 : (1 << 7)));

			Bus5277Packet respB5p = (Bus5277Packet)iface.communicate(
				new Bus5277Packet( EFunc.SETTINGS_WRITE, addr,
					new BodySettingsWrite( 0, data ) ), Bus5277Packet.HEADER_SIZE+1, 20, false );

			if( EResp.OK == respB5p.getResp() )
				result = EProcResult.OK;
			else
				if( EResp.NO_ANSWER == respB5p.getResp() )
					result = EProcResult.TIMEOUT;
			}
		catch( Exception ex )
			{ log( ELogType.ERR, ex );
			result = EProcResult.FAULT;
			}

		return result;
		}
	}

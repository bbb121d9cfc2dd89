/*
 * Drives an eight-channel digital output module on the bus. It turns incoming port-state events
 * into eight per-channel boolean measures and passes only a fixed set of switching commands to the
 * base device. It also converts the module's stored trigger table to and from a flat map of
 * configuration records. getConfiguration reads the trigger block from the device and writes
 * records over the defaults, and setConfiguration walks the same record keys to pack a block of
 * TRIGGERS_DATASIZE bytes. Both use one key layout: trigger t of zero-based channel c occupies
 * keys 16c+7t+3 through 16c+7t+7.
 */
package root;

import c5277_configuration.ChoiceboxCR;
import c5277_configuration.ConfigurationRecord;
import c5277_configuration.EKeyword;
import c5277_configuration.KeywordCR;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

import ru.p5277.cip.dipex.bus.DBusDevice;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.enums.ECRName;
import ru.p5277.cip.dipex.bus.enums.EEventMeasureType;
import ru.p5277.cip.dipex.bus.functions.DBusFunctEvent;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersResp;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersSet;

public class x0002x0017_dipex_doutmodulex8 extends DBusDevice {
	
	/**
	 * Commands that exec passes on to the base device; any other command id yields UNSUPPORTED.
	 */
	private static final ECommandType[]	SUPPORTED_CMDS				= new ECommandType[] {
																			ECommandType.TURN_OFF,
																			ECommandType.TURN_ON,
																			ECommandType.SWITCH,
																			ECommandType.SET_TIMER
																			};
	
	/**
	 * Trigger slots per channel; with eight channels, reading and writing both cover at most 16
	 * slots.
	 */
	private static final int		TRIGGERS_QNT				= 2;
	/**
	 * Byte size of the trigger block requested from the device and built for it.
	 */
	private static final int		TRIGGERS_DATASIZE			= 224;

	public x0002x0017_dipex_doutmodulex8(
			final LogHandler _log,
			final DeviceStorage _storage,
			final long _timeDelta
			) {
		super(_log, _storage, _timeDelta);
		this.version = "0.2.1";
	}
	
	/**
	 * Yields OK for any bus event function, even when its measure type is not CNTRPORT. Other bus
	 * functions, and raw packets not exactly two bytes long, give INVALID_DATA; any exception is
	 * logged and gives FAULT.
	 */
	public EProcResult event(final Packet _bp, final HashMap<Integer, Object> _measures) {
		EProcResult result = EProcResult.INVALID_DATA;
		try {
			if(_bp instanceof DBusPacket) {
				DBusPacket dbp = (DBusPacket) _bp;
				if(dbp.getFunction() instanceof DBusFunctEvent) {
					DBusFunctEvent dbfe = (DBusFunctEvent) dbp.getFunction();
					switch(dbfe.getMeasureType()) {
					case CNTRPORT:
						// Only the low eight bits are used. Bit n sets the measure of channel n+1,
						// whose key puts the channel number in the top byte over the port measure
						// id; e.g. word 0x05 marks channels 1 and 3 on and the other six off.
						final int word = ((Short) dbfe.getValue()) & 0xFFFF;
						_measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x01));
						_measures.put(0x2000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x02));
						_measures.put(0x3000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x04));
						_measures.put(0x4000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x08));
						_measures.put(0x5000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x10));
						_measures.put(0x6000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x20));
						_measures.put(0x7000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x40));
						_measures.put(0x8000000 | EMeasureType.CNTR_PORT.getId(), 0 != (word & 0x80));
						break;
					default:
						// Other data type received
					}
					result = EProcResult.OK;
				}
			}
			else if(2 == _bp.getLength()) {
				final int octet = _bp.getData()[1] & 0xFF;
				_measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x01));
				_measures.put(0x2000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x02));
				_measures.put(0x3000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x04));
				_measures.put(0x4000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x08));
				_measures.put(0x5000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x10));
				_measures.put(0x6000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x20));
				_measures.put(0x7000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x40));
				_measures.put(0x8000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 0x80));
				result = EProcResult.OK;
			}
		}
		catch(Exception ex) {
			this.log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		return result;
	}
	
	@Override
	public EProcResult exec(final ECommandType _command, final int _channelNum, final byte[] _param) {
		// Commands are matched by id rather than by enum identity.
		for(int index = 0; index < SUPPORTED_CMDS.length; index++) {
			if(SUPPORTED_CMDS[index].getId() == _command.getId()) {
				return super.exec(_command, _channelNum, _param);
			}
		}
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * The module is given no initialisation data.
	 */
	public byte[] getInitData() {
		return null;
	}
	
	/**
	 * The result stays REJECTED when no trigger response arrives or an outer exception is logged.
	 * A failure while decoding restores the defaults and yields FAULT, so a partly decoded table
	 * is discarded.
	 */
	public EProcResult getConfiguration(final HashMap<Integer, ConfigurationRecord> _records, final boolean _uidAddressing, final ELang _lang) {
		EProcResult result = EProcResult.REJECTED;
		try {
			// Default records for all eight channels go in first; decoded triggers then overwrite
			// individual keys.
			setDefaultConfiguration(_records, 8, _lang);
			final DBusFunctTriggersResp triggers = getTriggers(TRIGGERS_DATASIZE);
			if(null != triggers) {
				try {
					if(null != triggers.getBody()) {
						final int[] chTrQnt = {0, 0, 0, 0, 0, 0, 0, 0};
						int trNum;
						// Up to TRIGGERS_QNT entries for each of the 8 channels are read. A uid of 0 or -1 marks
						// the end of the stored list.
						for(trNum = 0; trNum < TRIGGERS_QNT * 8; trNum++) {
							final long uid = triggers.getLong();
							if((0 == uid) || (-1 == uid)) {
								break;
							}
							final EEventMeasureType eemt = EEventMeasureType.fromInt(triggers.getByte() & 0xFF);
							// Addition binds before OR, so the type id plus 100 sits in the low
							// bits and the measure byte in the top byte; e.g. type id 5 with
							// measure byte 3 gives 105 | 0x03000000 = 50331753.
							final int fullMeasureTypeId = eemt.getId() + 100 | ((triggers.getByte() & 0xFF) << 24);
							final int cond = triggers.getByte() & 0x0F;				// Condition
							final int octet = triggers.getByte() & 0xFF;
							final int channel = octet >> 4;
							final ECommandType ect = CmdId2ECmdType(octet & 0x0F);	// Command
							String value = "";
							// The value is consumed before validation, so a rejected entry still
							// leaves the stream aligned on the next entry; an unknown var type
							// aborts the whole decode.
							switch(eemt.getVarType()) {
							case BYTE:
								value = Integer.toString(triggers.getByte() & 0xFF);
								break;
							case SDNF:
								value = Float.toString(triggers.getSdnf().floatValue());
								break;
							case WORD:
								value = Integer.toString(triggers.getShort() & 0xFFFF);
								break;
							case PORT:
								value = Integer.toString(triggers.getByte() & 0xFF);
								break;
							default:
								throw new Exception("Unsupported var type:" + eemt.getVarType().toString());
							}
							// Entries failing these checks are dropped without a record: cond must
							// be 1 to 4 and the channel one of the eight zero-based outputs.
							if((EEventMeasureType._UNSUPPORTED != eemt)
									&& (cond >= 1) && (cond <= 4)
									&& (channel <= 7)
									&& (ECommandType.UNSUPPORTED != ect)
									) {
								// The per-channel counter places each accepted trigger seven keys
								// after the previous one; e.g. the second trigger of channel 2
								// gets index 39 and keys 42 to 46.
								final int index = 16 * channel + chTrQnt[channel] * 7;
								chTrQnt[channel]++;
								_records.put(index + 3, new KeywordCR(
										index + 3,
										ECRName.TR_DEVICE.getText(_lang),
										Utils.Long2Hex(uid),
										EKeyword.DEVICE_UID));
								_records.put(index + 4, new KeywordCR(
										index + 4,
										ECRName.TR_MEASURE.getText(_lang),
										Integer.toString(fullMeasureTypeId),
										EKeyword.DEVICE_MEASURE));
								_records.put(index + 5, new ChoiceboxCR(
										index + 5,
										ECRName.TR_CONDITION.getText(_lang),
										Integer.toString(cond),
										CONDITIONS_MAP));
								_records.put(index + 6, new TextfieldCR(
										index + 6,
										ECRName.TR_VALUE.getText(_lang),
										value,
										"^\\d{1,10}(\\.\\d{1,3}){0,1}"));
								// The command record also carries the channel as its second value.
								_records.put(index + 7, new KeywordCR(
										index + 7,
										ECRName.TR_COMMAND.getText(_lang),
										Integer.toString(ect.getId()),
										Integer.toString(channel),
										EKeyword.DEVICE_COMMAND));
							}
						}
					}
					result = EProcResult.OK;
				}
				catch(Exception ex) {
					// Decode failures are printed rather than logged, and the default records
					// replace any triggers already written.
					ex.printStackTrace();
					setDefaultConfiguration(_records, 8, _lang);
					result = EProcResult.FAULT;
				}
			}
		}
		catch(Exception ex) {
			this.log(ELogType.ERR, ex);
		}
		return result;
	}
	
	/**
	 * The result is FAULT if any record fails to parse; otherwise it is whatever setTriggers
	 * reports.
	 */
	public EProcResult setConfiguration(final HashMap<Integer, ConfigurationRecord> _records, final boolean _uidAddressing, final ELang _lang) {
		EProcResult result = EProcResult.FAULT;
		try {
			final DBusFunctTriggersSet triggers = new DBusFunctTriggersSet(TRIGGERS_DATASIZE);
			// Each channel spans 16 records, each of its triggers 7
			int offset = 1;
			for(int channelNum = 1; channelNum <= 8; channelNum++) {
				// These increments reproduce the key layout of getConfiguration: channel 1 starts
				// its first trigger at key 3 and its second at 10, and channel 2 starts at 19,
				// matching 16c+7t+3.
				offset++;
				for(int triggerNum = 1; triggerNum <= TRIGGERS_QNT; triggerNum++) {
					offset++;
					final ConfigurationRecord rUId = _records.get(offset + 0);
					// A missing or empty device uid leaves the slot unwritten, so nothing for it
					// goes into the block.
					if((null != rUId) && (null != rUId.getValue()) && !rUId.getValue().isEmpty()) {
						final ConfigurationRecord rMeasure = _records.get(offset + 1);
						final int fullMeasureTypeId = Integer.parseInt(rMeasure.getValue());
						// Reverses the packing done in getConfiguration: the low 24 bits minus 100
						// give the event type, and the top byte gives the measure id.
						final int eventMeasureTypeId = (fullMeasureTypeId & 0x00FFFFFF) - 100;
						final EEventMeasureType eemt = EEventMeasureType.fromInt(eventMeasureTypeId);
						if(EEventMeasureType._UNSUPPORTED != eemt) {
							// The uid text is read as unsigned hex, so values with the top bit set
							// still parse.
							triggers.putLong(Long.parseUnsignedLong(rUId.getValue(), 16));	// UId
							triggers.putByte((byte) eemt.getId());					// Measure type identifier
							triggers.putByte((byte) (fullMeasureTypeId >> 24));		// Measure identifier
							final ConfigurationRecord rCondition = _records.get(offset + 2);
							final int condition = Integer.parseInt(rCondition.getValue());
							triggers.putByte((byte) (condition | (eemt.getVarType().getSize() << 4)));	// Condition | size of comparable data
							// The command at offset+4 is read before the value at offset+3 because
							// the entry stores the command byte first.
							final ConfigurationRecord rCommand = _records.get(offset + 4);
							final int commandId = ECmdType2CmdId(ECommandType.fromInt(Integer.parseInt(rCommand.getValue())));
							triggers.putByte((byte) (commandId | ((channelNum - 1) << 4)));	// Channel number | Command ID
							final ConfigurationRecord rValue = _records.get(offset + 3);
							switch(eemt.getVarType()) {
							case BYTE:
								triggers.putByte((byte) Integer.parseInt(rValue.getValue()));
								break;
							case SDNF:
								triggers.putSdnf(Float.parseFloat(rValue.getValue()));
								break;
							case WORD:
								triggers.putShort(Integer.parseInt(rValue.getValue()));
								break;
							case PORT:
								triggers.putByte((byte) Integer.parseInt(rValue.getValue()));
								break;
							default:
								throw new Exception("Unsupported var type:" + eemt.getVarType().toString());
							}
						}
					}
					// Together with the increment at the top of the loop, this advances seven keys
					// per trigger.
					offset += 5;
					offset++;
				}
				// With the increment at the top of the channel, each channel advances 16 keys in
				// all: 2 + 2 × 7.
				offset++;
			}
			result = setTriggers(triggers);
		}
		catch(Exception ex) {
			this.log(ELogType.ERR, ex);
		}
		return result;
	}
}

/*
 * Decodes the state of an eight-input module into one boolean measure per channel, and converts
 * its one-byte trigger mask into configuration records and back. event accepts either a bus packet
 * carrying an event function or a raw one-byte packet. In both cases bit n-1 of the low byte
 * becomes the measure for channel n, stored under the key (n << 24) | DATA_PORT id.
 * getConfiguration reads the trigger byte from the device and writes records at fixed indices, and
 * setConfiguration reads the choices back from indices 2, 5, …, 23, so the two layouts must change
 * together. Commands are not supported.
 */
package root;

import c5277_configuration.BlockendCR;
import c5277_configuration.BlockstartCR;
import c5277_configuration.ChannelBlockstartCR;
import c5277_configuration.ChoiceboxCR;
import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

import ru.p5277.cip.dipex.bus.DBusDevice;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.enums.ECRName;
import ru.p5277.cip.dipex.bus.functions.DBusFunctEvent;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersResp;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersSet;

public class x0002x0016_dipex_dinmodulex8 extends DBusDevice
{
    /**
     * The same one-byte size is used for reading triggers in getConfiguration and for building the
     * set request in setConfiguration, and that byte holds the flags for all eight channels.
     */
    private static final int THRESHOLDS_DATASIZE = 1;   // размер данных порогов, 1 байт

    //---------------------------------------------------------------------------------------------
    public x0002x0016_dipex_dinmodulex8(LogHandler _log, DeviceStorage _storage, long _timeDelta)
    {
        super(_log, _storage, _timeDelta);
        version = "0.2.1";
    }

    //---------------------------------------------------------------------------------------------
    @Override public EProcResult event(Packet _bp, HashMap<Integer, Object> _measures)
    {
        // This stays INVALID_DATA when the packet is neither a bus event nor a raw packet of
        // exactly one byte.
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            // Сообщение является пакетом шины
            if (_bp instanceof DBusPacket) {
                // A bus packet whose function is not an event leaves the result INVALID_DATA, and
                // the raw one-byte branch below is not tried for it.
                if (((DBusPacket)_bp).getFunction() instanceof DBusFunctEvent) {
                    DBusFunctEvent dbfe = (DBusFunctEvent)((DBusPacket)_bp).getFunction();

                    // в зависимости от типа измерения заполним ассоциативный массив
                    switch (dbfe.getMeasureType()) {
                    case DATAPORT:
                        // каждый бит - состояние входа, номер канала в старшем байте идентификатора
                        int value = (Short)dbfe.getValue() & 0xFFFF;
                        // The value is masked to 16 bits, but only the low 8 bits are read. For
                        // example, 0x0005 gives true for channels 1 and 3 and false for channels 2
                        // and 4–8.
                        _measures.put((1 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0001));
                        _measures.put((2 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0002));
                        _measures.put((3 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0004));
                        _measures.put((4 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0008));
                        _measures.put((5 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0010));
                        _measures.put((6 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0020));
                        _measures.put((7 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0040));
                        _measures.put((8 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0080));
                        break;
                    }
                    result = EProcResult.OK;
                }
            }

            // NO-DBUS-MODE: Сообщение отвечает признакам
            else if (1 == _bp.getLength()) {
                // The raw byte is masked to the range 0..255. For example, 0x81 marks channels 1
                // and 8 as true and the rest as false.
                int value = _bp.getData()[0] & 0xFF;
                _measures.put((1 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0001));
                _measures.put((2 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0002));
                _measures.put((3 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0004));
                _measures.put((4 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0008));
                _measures.put((5 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0010));
                _measures.put((6 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0020));
                _measures.put((7 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0040));
                _measures.put((8 << 24) | EMeasureType.DATA_PORT.getId(), 0 != (value & 0x0080));
                result = EProcResult.OK;
            }
        }
        catch (Exception ex) {
            // Any exception is logged and turns the result into FAULT, including a
            // ClassCastException when the event value is not a Short. Entries already put into
            // _measures stay there.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------
    @Override public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
    {
        // No command is handled for any channel or parameter.
        return EProcResult.UNSUPPORTED;
    }

    //---------------------------------------------------------------------------------------------
    @Override public byte[] getInitData()
    {
        return null;
    }

    //---------------------------------------------------------------------------------------------
    @Override public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        // This stays REJECTED when the device returns no triggers or an empty body, and in that
        // case no records are added.
        EProcResult result = EProcResult.REJECTED;

        try {
            DBusFunctTriggersResp triggers = getTriggers(THRESHOLDS_DATASIZE);
            if (null != triggers && null != triggers.getBody() && 0 != triggers.getBody().length) {
                int index = 0;
                // Each channel's flag is one bit of this byte, with bit 0 for channel 1 and bit 7
                // for channel 8.
                int value = triggers.getByte() & 0xFF;

                // Index 0 opens the thresholds block, and each channel then takes three records:
                // channel start, choicebox and end. Channel n's choicebox therefore lands at index
                // 3n-1; for channel 3 that is start 7, choice 8 and end 9.
                _records.put(index, new BlockstartCR(index, ECRName.THRESHOLDS.getText(_lang), true)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((1 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                // The choice is "1" when the channel's bit is set and "0" otherwise. For example,
                // a value of 0x02 gives "0" for channel 1 and "1" for channel 2.
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x01))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((2 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x02))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((3 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x04))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((4 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x08))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((5 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x10))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((6 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x20))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((7 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x40))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                _records.put(index, new ChannelBlockstartCR(index, Integer.toString((8 << 24) | EMeasureType.DATA_PORT.getId()))); index++;
                _records.put(index, new ChoiceboxCR(index, ECRName.TH_INFORM_BY_CHANGES.getText(_lang), (0 == (value & 0x80))? "0" : "1", BOOLEAN_MAP)); index++;
                _records.put(index, new BlockendCR(index)); index++;

                // This closes the outer block opened at index 0, giving 26 records at indices 0 to
                // 25.
                _records.put(index, new BlockendCR(index)); index++;
                result = EProcResult.OK;
            }
        }
        catch (Exception ex) {
            // An exception raised partway through leaves the records added so far in _records.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------
    @Override public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang)
    {
        // This stays FAULT if an exception occurs before setTriggers returns.
        EProcResult result = EProcResult.FAULT;

        try {
            DBusFunctTriggersSet triggers = new DBusFunctTriggersSet(THRESHOLDS_DATASIZE);

            int flags = 0;
            ConfigurationRecord record;

            // Index 2 is channel 1's choicebox as laid out by getConfiguration. The bit is set by
            // any non-blank value other than exactly "0", so "1", "true" or a padded " 0" all set
            // it.
            record = _records.get(2);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x01 : 0);

            // Indices 5, 8, … 23 follow the same 3n-1 step for channels 2 to 8, each mapping to
            // the next higher bit.
            record = _records.get(5);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x02 : 0);

            record = _records.get(8);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x04 : 0);

            record = _records.get(11);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x08 : 0);

            record = _records.get(14);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x10 : 0);

            record = _records.get(17);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x20 : 0);

            record = _records.get(20);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x40 : 0);

            record = _records.get(23);
            flags |= ((null != record && null != record.getValue() && !record.getValue().trim().isEmpty() && !record.getValue().equals("0"))? 0x80 : 0);

            // Eight single-bit flags always fit in one byte. For example, choices of "1" for
            // channels 1 and 8 only give 0x81.
            triggers.putByte((byte)flags);
            // The device's result is returned as is.
            result = setTriggers(triggers);
        }
        catch (Exception ex) {
            // The error is only logged here, so the caller receives the FAULT set at the start.
            log(ELogType.ERR, ex);
        }

        return result;
    }

} // end class

/*
 * Drives a two-channel relay board that also reports temperature, over a bus interface, by
 * exchanging short checksummed byte frames. init must run first, because it stores the interface
 * and the bus address that inquire and exec put into every frame. inquire sends a read request and
 * turns the 11-byte reply into channel-state and temperature entries in the measures map. exec
 * sends one control command for one channel and checks the 5-byte acknowledgement. Both check the
 * reply's address, function byte and CRC16 before accepting it.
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

/**
 * Класс для взаимодействия с устройством реле
 */
public class x0001x000c_5277_reedrelayx2 extends DeviceInstance {
    /**
     * Список поддерживаемых команд управления
     */
    private final static ECommandType[] SUPPORTED_CMDS = {ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH, ECommandType.SET_TIMER};
    /**
     * Адрес на шине
     */
    private Integer addr = null;

    /**
     * Конструктор
     *
     * @param _log       Обработчик логов
     * @param _storage   Хранилище устройства
     * @param _timeDelta Параметр времени, передаваемый в базовый класс
     */
    public x0001x000c_5277_reedrelayx2(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "1.1";
    }

    /**
     * Инициализация параметров устройства
     *
     * @param _parentGateway Родительский шлюз
     * @param _iface         Интерфейс устройства
     * @param _params        Дополнительные параметры
     * @return Результат инициализации
     */
    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        // Stays FAULT unless a bus address is parsed and falls within 0..255; an out-of-range
        // address returns FAULT without a log entry.
        EProcResult result = EProcResult.FAULT;
        iface = _iface;
        params = _params;
        try {
            // parseInt throws on a missing (null) or non-numeric parameter, which lands in the
            // catch below.
            addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if (0 <= addr && 255 >= addr) result = EProcResult.OK;
        } catch (Exception ex) {
            log(ELogType.ERR, "absent bus addr parameter");
        }
        return result;
    }

    /**
     * Опрос устройства. Получение состояния каналов и значений температуры
     * и запись их в карту измерений.
     *
     * @param _measures Карта измерений
     * @param _events   Карта событий
     * @return Результат опроса
     */
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        EProcResult result;
        try {
            // Frame layout: address, function 0x03, two bytes 0x00 0x07, two bytes 0x00 0x05, then
            // two placeholder bytes that are overwritten with the checksum.
            byte[] reqData = new byte[]{addr.byteValue(), 0x03, 0x00, 0x07, 0x00, 0x05, (byte) 0xFF, (byte) 0xFF};
            // The checksum covers every byte except the last two, so it excludes its own slots.
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            Packet reqvPacket = new Packet(reqData, reqData.length);
            // Asks the interface for an 11-byte reply.
            Packet respPacket = iface.communicate(reqvPacket, 11, false);
            if (EProcResult.OK == respPacket.getResult()) {
                result = EProcResult.INVALID_DATA;
                // An address of 0 accepts a reply from any device; otherwise the first byte must
                // equal the configured address.
                if ((0 == addr || (0xFF & respPacket.getData()[0]) == addr) && (0xFF & respPacket.getData()[1]) == 0x03) {
                    crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);
                    // Both sides are raw signed bytes, so comparing them directly needs no
                    // masking.
                    if (crc[0] == respPacket.getData()[respPacket.getLength() - 2] && crc[1] == respPacket.getData()[respPacket.getLength() - 1]) {
                        // Keys put the channel number in the top byte over the measure type id, so
                        // channel 1 uses (1 << 24) | id; bit 0 of byte 4 is channel 1 and bit 2 is
                        // channel 2.
                        _measures.put((1 << 24) | EMeasureType.CNTR_PORT.getId(), 0 != (respPacket.getData()[4] & 0x01));
                        _measures.put((2 << 24) | EMeasureType.CNTR_PORT.getId(), 0 != (respPacket.getData()[4] & 0x04));
                        // A pair of 0xFF bytes means no sensor value, and the entry is skipped.
                        // Byte 5 is a signed whole part and byte 6 an unsigned hundredths part:
                        // 0x17, 0x32 gives 23 + 0.50 = 23.5, and 0xFE, 0x19 gives -2 + 0.25 =
                        // -1.75.
                        if ((0xFF & respPacket.getData()[5]) != 0xFF || (0xFF & respPacket.getData()[6]) != 0xFF)
                            _measures.put(EMeasureType.TEMPERATURE.getId(), respPacket.getData()[5] + ((0xFF & respPacket.getData()[6]) / 100.0F));
                        // The second temperature is keyed with channel 2 in the top byte, while
                        // the first uses the bare measure id.
                        if ((0xFF & respPacket.getData()[7]) != 0xFF || (0xFF & respPacket.getData()[8]) != 0xFF)
                            _measures.put((2 << 24) | EMeasureType.TEMPERATURE.getId(), respPacket.getData()[7] + ((0xFF & respPacket.getData()[8]) / 100.0F));
                        result = EProcResult.OK;
                    }
                }
            } else result = respPacket.getResult();
        } catch (Exception ex) {
            // Any exception during the exchange, including a null address left by an init that
            // failed, is logged and reported as FAULT.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    /**
     * Передача управляющей команды
     *
     * @param _command    Управляющая команда
     * @param _channelNum Номер канала
     * @param _param      Параметры управляющей команды. Не используются
     * @return Результат выполнения
     */
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        EProcResult result;
        try {
            byte[] reqData;
            byte[] crc;
            //Проверка номера канала и типа управляющей команды
            if (1 > _channelNum || 2 < _channelNum) return EProcResult.UNSUPPORTED;
            else if (!Arrays.asList(SUPPORTED_CMDS).contains(_command)) return EProcResult.UNSUPPORTED;
            // Frame layout: address, function 0x05, command id, channel number (1 or 2), then two
            // checksum bytes.
            reqData = new byte[]{addr.byteValue(), 0x05, (byte) _command.getId(), (byte) _channelNum, (byte) 0xFF, (byte) 0xFF};
            crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            Packet reqvPacket = new Packet(reqData, reqData.length);
            // The acknowledgement is expected to be 5 bytes long.
            Packet respPacket = iface.communicate(reqvPacket, 5, false);
            if (EProcResult.OK == respPacket.getResult()) {
                result = EProcResult.INVALID_DATA;
                // Besides the address and function byte, the third byte of the reply must be zero
                // for the command to count as accepted.
                if ((0 == addr || (0xFF & respPacket.getData()[0]) == addr) && 5 == (0xFF & respPacket.getData()[1]) && 0 == (0xFF & respPacket.getData()[2])) {
                    crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);
                    if (crc[0] == respPacket.getData()[respPacket.getLength() - 2] && crc[1] == respPacket.getData()[respPacket.getLength() - 1])
                        result = EProcResult.OK;
                }
            } else result = respPacket.getResult();
        } catch (Exception ex) {
            // Exceptions are logged and mapped to FAULT, as in inquire.
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    /**
     * Получение информации об устройстве
     *
     * @param _info           Объект хранения информации
     * @param _uidAddressing Признак использования UID адресации
     * @return Не возвращает, операция не поддерживается
     */
    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

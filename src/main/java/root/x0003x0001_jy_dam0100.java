/*
 * Switches and reads the single relay channel of a device on a Modbus RTU bus. init must run
 * first, because it stores the interface and parses the bus address that every request frame
 * begins with. inquire reads one bit at bit address 0 with function 1, checks the reply's address
 * and CRC, and records the channel 1 state in the caller's map. exec writes that bit with function
 * 5. For SWITCH it first calls inquire and then writes the opposite of the state it read. info is
 * not implemented.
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

public class x0003x0001_jy_dam0100 extends DeviceInstance
{
    /**
     * exec answers UNSUPPORTED for any command missing from this list before it builds a frame.
     */
    final private static ECommandType SUPPORTED_CMDS[] = {
        ECommandType.TURN_OFF,
        ECommandType.TURN_ON,
        ECommandType.SWITCH
    };
    /**
     * Stays null until init parses it. Calling inquire or exec earlier makes the unboxing in the
     * frame builder throw, which is caught and reported as FAULT.
     */
    private Integer addr = null;
    
    
    public x0003x0001_jy_dam0100(LogHandler _log, DeviceStorage _storage, long _timeDelta)
    {
        super(_log, _storage, _timeDelta);
        version = "0.1.4";
    }
    
    
    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)
    {
        EProcResult result = EProcResult.FAULT;
        
        iface = _iface;
        params = _params;
        
        try {
            // A missing or non-numeric parameter throws and is logged. A number outside 0..255,
            // such as 300, is still stored but yields FAULT, since the address must fit the
            // frame's first byte.
            addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if ((addr >= 0) && (addr <= 0xFF))
                result = EProcResult.OK;
        }
        catch (Exception ex) {
            log(ELogType.ERR, ex);
        }
        
        return result;
    }
    
    
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
    {
        EProcResult result;
                
        try {
            Packet reqvPacket, respPacket;
            byte reqData[] = new byte [] {
                (byte) (addr & 0xFF),        // Модбас адрес устройства
                (byte) 0x01,    // код функции
                (byte) 0x00,    // адрес первого бита в блоке
                (byte) 0x00,
                (byte) 0x00,    // количество битов
                (byte) 0x01,
                (byte) 0xFF,    // CRC
                (byte) 0xFF
            };


            // The CRC covers the first six bytes. crc[1] goes into the earlier slot and crc[0]
            // into the last, and the reply check below compares in the same order, so both must
            // change together.
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);

            reqData[reqData.length - 2] = crc[1];
            reqData[reqData.length - 1] = crc[0];
            
            reqvPacket = new Packet(reqData);
            // 6 equals the size of a one-coil read reply: address, function, byte count, one data
            // byte and two CRC bytes.
            respPacket = iface.communicate(reqvPacket, 6, false);

            if (EProcResult.OK == respPacket.getResult()) {
                result = EProcResult.INVALID_DATA;
                // With address 0 a reply from any address is accepted; otherwise the reply's first
                // byte must equal addr.
                if ((0 == addr) || ((respPacket.getData()[0] & 0xFF) == addr)) {
                    crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);

                    // Byte 3 is the first data byte, and its bit 0 is the bit read. The result is
                    // stored under the measure id with 1 in the top byte, so a read of 0x01 stores
                    // true.
                    if ((crc[1] == respPacket.getData()[respPacket.getLength() - 2]) && (crc[0] == respPacket.getData()[respPacket.getLength() - 1])) {
                        // канал 1 в старшем байте ключа
                        _measures.put(EMeasureType.CNTR_PORT.getId() | (1 << 24), 0 != (respPacket.getData()[3] & 0x01));
                        result = EProcResult.OK;
                    }
                }
            }
            else
                result = respPacket.getResult();

        }
        catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }
    

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
    {
        EProcResult result;

        
        try {
            // The device has only channel 1, so any other channel number is refused before
            // anything is sent.
            if (1 != _channelNum)
                return EProcResult.UNSUPPORTED;

            if (!Arrays.asList(SUPPORTED_CMDS).contains(_command))
                return EProcResult.UNSUPPORTED;
            
            if ((ECommandType.TURN_OFF == _command) || (ECommandType.TURN_ON == _command) || (ECommandType.SWITCH == _command)) {
                Packet reqvPacket, respPacket;
                byte reqData[] = new byte [] {
                    (byte) (addr & 0xFF),        // Модбас адрес устройства
                    (byte) 5,    // код функции
                    (byte) 0,    // адрес коммута
                    (byte) 0,
                    (byte) 0xFF, // данные
                    (byte) 0x00,
                    (byte) 0xFF, // CRC
                    (byte) 0xFF
                };


                // In a function 5 write, byte 4 set to 0xFF with byte 5 at 0x00 turns the bit on,
                // and 0x00 in both turns it off.
                if (ECommandType.TURN_ON == _command)
                    reqData[4] = (byte) 0xFF;
                else if (ECommandType.TURN_OFF == _command)
                    reqData[4] = (byte) 0x00;
                else if (ECommandType.SWITCH == _command) {
                    HashMap<Integer, Object> measures = new HashMap<>();
                    // Events are passed as null because inquire only fills measures. A failed read
                    // is returned unchanged and nothing is written.
                    EProcResult readResult = inquire(measures, null);

                    if (EProcResult.OK == readResult) {
                        // The key matches the one inquire stores, and an OK result guarantees it
                        // holds a Boolean.
                        if ((Boolean) measures.get(EMeasureType.CNTR_PORT.getId() | (1 << 24)))
                            reqData[4] = (byte) 0x00;
                        else
                            reqData[4] = (byte) 0xFF;
                    }
                    else
                        return readResult;
                }

                byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);

                reqData[reqData.length - 2] = crc[1];
                reqData[reqData.length - 1] = crc[0];

                reqvPacket = new Packet(reqData);
                // 8 is the length of a function 5 reply, which echoes the request frame.
                respPacket = iface.communicate(reqvPacket, 8, false);
                
                if (EProcResult.OK == respPacket.getResult()) {
                    result = EProcResult.INVALID_DATA;
                    if ((0 == addr) || ((respPacket.getData()[0] & 0xFF) == addr)) {
                        // The reply must echo function 5 and the value byte that was written
                        // before its CRC is checked; otherwise the result stays INVALID_DATA.
                        if (5 == (respPacket.getData()[1] & 0xFF)) {
                            if ((reqData[4] & 0xFF) == (respPacket.getData()[4] & 0xFF)) {
                                crc = Utils.CRC16(respPacket.getData(), 0, respPacket.getLength() - 2);

                                if ((crc[1] == respPacket.getData()[respPacket.getLength() - 2]) && (crc[0] == respPacket.getData()[respPacket.getLength() - 1]))
                                    result = EProcResult.OK;
                            }
                        }
                    }
                }
                else
                    result = respPacket.getResult();
            }
            else
                result = EProcResult.UNSUPPORTED;
        }
        catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;
    }
    
    
    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing)
    {
        // Every call throws, and the exception is not caught here, so callers must not rely on
        // device info from this class.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

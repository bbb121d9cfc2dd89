/*
 * Drives a gas sensor on an addressed serial bus for the device framework. init checks the bus
 * address and sensor subtype, then sends a setup frame with the sensor type and a load-resistor
 * code and checks the reply. inquire reads a status block and reports an alarm flag and a raw ADC
 * value, and touch reads a history count. Each request ends with a two-byte Utils.CRC16 over all
 * bytes before it. A reply is accepted only if its first byte equals addr (or addr is 0) and its
 * last two bytes match a CRC computed the same way. init must run first because it sets addr and
 * iface; with addr still null, inquire and touch throw into their catch blocks.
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
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class x0001x000e_5277_gassensor extends DeviceESInstance {

    /**
     * The subtype parameter minus this offset gives the sensor type id: "1003" becomes 3, which
     * maps to R199K.
     */
    private static final int PARAM_OFFSET = 1000; //параметры начинаются с такого идиффекта в значении типа датчика      
    private Integer addr = null;

    /**
     * Must be 0..255 because it is sent as the single byte reqData[6].
     */
    private int sensorTypeId;
    
    private static final byte R10K = (byte) 0x04;
    private static final byte R20K = (byte) 0x10;
    private static final byte R199K = (byte) 0x38;
    
    /**
     * Keyed by sensor type id; a type missing from the map gets R10K in init.
     */
    private final HashMap<Integer, Byte> resistorsMaps = new HashMap<> ();

    public x0001x000e_5277_gassensor(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "1.4";
        //нагрузочный резистор для каждого типа сенсора
        resistorsMaps.put(2, R20K);
        resistorsMaps.put(3, R199K);
        resistorsMaps.put(4, R20K);
        resistorsMaps.put(5, R20K);
        resistorsMaps.put(6, R20K);
        resistorsMaps.put(7, R10K);
        resistorsMaps.put(8, R10K);
        resistorsMaps.put(9, R20K);
        resistorsMaps.put(0x83, R10K);
        resistorsMaps.put(0x87, R20K);
    }

    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = EProcResult.OK;
        iface = _iface;
        params = _params;
        try {
            // A missing or non-numeric parameter makes parseInt throw NumberFormatException, which
            // the catch block turns into FAULT.
            addr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            //валидация адреса
            if (0 > addr || 247 < addr) {
                log(ELogType.ERR, "absent bus addr parameter");
                result = EProcResult.FAULT;
            }
            
            // This check runs even if the address check already failed, so both errors can be
            // logged in one call.
            sensorTypeId = Integer.parseInt(_params.get(EParamType.SUBTYPE.getId())) - PARAM_OFFSET;           
                                         
            if (0 > sensorTypeId || 255 < sensorTypeId) {
                log(ELogType.ERR, "absent bus type parameter");
                result = EProcResult.FAULT;
            }
            if (EProcResult.OK == result) {
                // The interface is opened only when both parameters are valid, and every path
                // after a successful connect reaches disconnect.
                result = iface.connect(null);
                if (EProcResult.OK == result) {
                    // Frame layout is address, 0x0F, 0x0002, 0x0002, type byte, resistor byte,
                    // then two placeholder bytes that the CRC overwrites.
                    byte[] reqData = new byte[]{addr.byteValue(), 0x0F, 0x00, 0x02, 0x00, 0x02, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                    reqData[6] = (byte)sensorTypeId;
                    Byte rm = resistorsMaps.get(sensorTypeId);
                    reqData[7] = null == rm ? R10K :  rm;
                    byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
                    reqData[reqData.length - 2] = crc[0];
                    reqData[reqData.length - 1] = crc[1];
                    Packet reqvBp = new Packet(reqData, reqData.length);
                    Packet respBp = iface.communicate(reqvBp, 5, true);
                    if (EProcResult.OK == respBp.getResult()) {
                        if (0 == addr || (respBp.getData()[0] & 0x00FF) == addr.intValue()) {
                            crc = Utils.CRC16(respBp.getData(), 0, respBp.getLength() - 2);
                            if (crc[0] == respBp.getData()[respBp.getLength() - 2] && crc[1] == respBp.getData()[respBp.getLength() - 1]) {
                                // The reply must echo function 0x0F. A CRC or address mismatch
                                // also gives FAULT, but without a log entry.
                                if (0x000F != (respBp.getData()[1] & 0x00FF)) {
                                    log(ELogType.ERR, "invalid answer from device");
                                    result = EProcResult.FAULT;
                                }
                            } else {
                                result = EProcResult.FAULT;
                            }
                        } else {
                            result = EProcResult.FAULT;
                        }
                    } else {
                        // A transport failure is passed on unchanged, as in inquire.
                        result = respBp.getResult();
                    }
                    //всегда в конце карректно закрываем сессию
                    iface.disconnect();
                }
            }

        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
            // disconnect is called here too, so a connection opened before the exception gets
            // closed.
            iface.disconnect();
        }
        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        EProcResult result;
        try {
            //формируем пакет
            byte[] reqData = new byte[]{addr.byteValue(), 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xFF, (byte) 0xFF};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            
            getCurrentTimeMillis();
            //запрос
            Packet reqvBp = new Packet(reqData, reqData.length);
            Packet respBp = iface.communicate(reqvBp, 16, false);
            int rawValue = 0;
            if (EProcResult.OK == respBp.getResult()) {
                // This is the default, so any reply that fails the checks below reports
                // INVALID_DATA.
                result = EProcResult.INVALID_DATA;
                if ((0 == addr || (respBp.getData()[0] & 0x00FF) == addr.intValue()) && (respBp.getData()[1] & 0x00FF) == 0x03) {
                    crc = Utils.CRC16(respBp.getData(), 0, respBp.getLength() - 2);
                    if (crc[0] == respBp.getData()[respBp.getLength() - 2] && crc[1] == respBp.getData()[respBp.getLength() - 1]) {
                        // Byte 5 of the reply is stored as the firmware version in decimal, so
                        // 0x0C gives "12".
                        fwVersion = Integer.toString(respBp.getData()[5] & 0x00FF);
                        
                        //время устройства считывается, но не используется
                        ByteBuffer bb = ByteBuffer.allocate(8);
                        // Three zero bytes plus reply bytes 6..10 fill the eight bytes of a
                        // big-endian long.
                        bb.put((byte)0);
                        bb.put((byte) 0);
                        bb.put((byte) 0);
                        bb.put(respBp.getData(), 6, 5);
                        bb.flip();
                        bb.getLong();
                        boolean is_alert = false;
                        // Only the value 2 in byte 11 sets the alarm; any other value leaves it
                        // false.
                        if (1 ==(respBp.getData()[11] & 0x00FF)){
                            is_alert = false;
                        } else if (2 ==(respBp.getData()[11] & 0x00FF)) {
                            is_alert = true;
                        }
                        // Big-endian 16-bit value: bytes 0x01 and 0x2C give 1*256+44 = 300.
                        rawValue = (respBp.getData()[12] & 0x00FF)*256 + (respBp.getData()[13] & 0x00FF);
                        // Measure keys are the measure type id ORed with 0x01000000.
                        _measures.put(0x01000000 | EMeasureType.IS_ALARM.getId(), is_alert);
                        _measures.put(0x01000000 | EMeasureType.ADC_RAW_VALUE.getId(), rawValue);
                        result = EProcResult.OK;
                    } else {
                        result = EProcResult.INVALID_DATA;
                    }
                } else {
                    result = EProcResult.INVALID_DATA;
                }
            } else {
                // A transport failure is passed on unchanged, not turned into INVALID_DATA.
                result = respBp.getResult();
            }

        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            // Exceptions such as the NullPointerException from addr.byteValue() before init end up
            // here.
            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // No commands are handled, so every command type returns UNSUPPORTED.
        return EProcResult.UNSUPPORTED;
    }

    @Override
    public boolean touch() {
        boolean result = false;
        try {
            //формируем пакет
            byte[] reqData = new byte[]{addr.byteValue(), 0x07, (byte) 0xFF, (byte) 0xFF};
            byte[] crc = Utils.CRC16(reqData, 0, reqData.length - 2);
            reqData[reqData.length - 2] = crc[0];
            reqData[reqData.length - 1] = crc[1];
            //запрос
            Packet reqvBp = new Packet(reqData, reqData.length);
            Packet respBp = iface.communicate(reqvBp, 4, true);
            if (EProcResult.OK == respBp.getResult() && (0 == addr || (respBp.getData()[0] & 0x00FF) == addr.intValue())) {
                crc = Utils.CRC16(respBp.getData(), 0, respBp.getLength() - 2);
                if (crc[0] == respBp.getData()[respBp.getLength() - 2] && crc[1] == respBp.getData()[respBp.getLength() - 1]) {
                    // The second reply byte is read as the device's history size; any nonzero
                    // count makes touch return true and is logged.
                    int historySize = (respBp.getData()[1] & 0x00FF);
                    result = (0 != historySize);
                    if (result) {
                        log(",exstrascan, history size:" + Integer.toString(historySize));
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and touch returns false.
            log(ELogType.ERR, ex);
        }
        return result;
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        // Always throws, so callers must not rely on info for this device.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

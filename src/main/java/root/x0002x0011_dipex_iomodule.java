/*
 * Decodes status packets from a bus I/O module with eight ports into a measure map, and builds the
 * init bytes that set its port modes. Both measure and parameter keys carry the port number in the
 * top byte and a type id in the low 24 bits. Modes for ports 5 to 8 come from the inherited params
 * map, which both event and getInitData read.
 */
package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EPortMode;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

import ru.p5277.cip.dipex.bus.DBusDevice;

public class x0002x0011_dipex_iomodule extends DBusDevice {

    private static final ECommandType[] SUPPORTED_CMDS = new ECommandType[]{
            ECommandType.TURN_OFF,
            ECommandType.TURN_ON,
            ECommandType.SWITCH,
            ECommandType.SET_POWER,
    };

    public x0002x0011_dipex_iomodule(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "0.1.4";
    }

    /**
     * Only 7-byte packets are decoded, otherwise INVALID_DATA; any exception is logged and gives
     * FAULT. Byte 0 holds one state bit per port, bytes 1 to 4 the ADC readings of ports 5 and 6,
     * and bytes 5 and 6 the PWM values of ports 7 and 8.
     */
    public EProcResult event(Packet _bp, HashMap<Integer, Object> _measures) {
        EProcResult result = EProcResult.INVALID_DATA;

        try {
            if (7 == _bp.getLength()) {
                int octet = _bp.getData()[0] & 255;

                // measures: input data ports
                _measures.put(0x01000000 | EMeasureType.DATA_PORT.getId(), 0 != (octet & 1));
                _measures.put(0x02000000 | EMeasureType.DATA_PORT.getId(), 0 != (octet & 2));

                // measures: counter ports
                _measures.put(0x03000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 4));
                _measures.put(0x04000000 | EMeasureType.CNTR_PORT.getId(), 0 != (octet & 8));

                // measures: configurable ports
                for (int num = 5; num <= 8; ++num) {
                    // A port with no PORT_MODE param gets no measure at all.
                    String mode = params.get(EParamType.PORT_MODE.getId() | (num << 24));
                    EPortMode epm = (null == mode) ? null : EPortMode.fromId(Integer.parseInt(mode));

                    if (null != epm) {
                        if (EPortMode.IN_GND == epm) {
                            // Ports 5 to 8 use bits 4 to 7, so port 6 tests 16 << 1 = 32.
                            _measures.put((num << 24) | EMeasureType.DATA_PORT.getId(), 0 != (octet & (16 << (num - 5))));
                        }

                        if (EPortMode.IN_VCC == epm) {
                            // IN_VCC reads inverted: the measure is true when the bit is clear.
                            _measures.put((num << 24) | EMeasureType.DATA_PORT.getId(), 0 == (octet & (16 << (num - 5))));
                        } else if (EPortMode.OUT == epm) {
                            _measures.put((num << 24) | EMeasureType.CNTR_PORT.getId(), 0 != (octet & (16 << (num - 5))));
                        } else if ((7 <= num) && (8 >= num) && (EPortMode.PWM == epm)) {
                            _measures.put((num << 24) | EMeasureType.PWM_VALUE.getId(), (_bp.getData()[5 + (num - 7)] & 255));
                        } else if ((5 <= num) && (6 >= num) && (EPortMode.ADC == epm)) {
                            // Big-endian pair: port 5 uses bytes 1 and 2, port 6 bytes 3 and 4;
                            // bytes 0x01, 0x2C give 300.
                            int value = ((_bp.getData()[1 + 2 * (num - 5)] & 255) * 256) + (_bp.getData()[2 + 2 * (num - 5)] & 255);
                            // A reading of 65535 is not stored, so that port has no ADC measure in
                            // the map.
                            if (65535 != value) {
                                _measures.put((num << 24) | EMeasureType.ADC_RAW_VALUE.getId(), value);
                            }
                        }
                    }
                }

                result = EProcResult.OK;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Only SET_POWER forwards its parameter bytes; every other command reaches the base class
        // with null.
        return super.exec(_command, _channelNum, (ECommandType.SET_POWER != _command)? null : _param);
    }

    /**
     * Ports without a PORT_MODE param keep a zero nibble. For port 6 with mode id 2: byte index 0,
     * shift 4, mask 0x0F keeps port 5's nibble, then 0x20 is added.
     */
    public byte[] getInitData() {
        byte[] result = new byte[2];

        for (int key : params.keySet()) {
            int typeId = key & 0x00FFFFFF;

            if (EParamType.PORT_MODE.getId() == typeId) {
                // A non-negative port number fits here, so the arithmetic shift yields it
                // unchanged.
                int portNum = key >> 24;

                if ((5 <= portNum) && (8 >= portNum)) {
                    EPortMode epm = EPortMode.fromId(Integer.parseInt(params.get(key)));

                    int octet = result[(portNum - 5) / 2];
                    // Keeps the other port's nibble: 0xF0 for ports 5 and 7, 0x0F for ports 6 and
                    // 8. The mask also drops the sign extension of the byte read.
                    octet &= 0xF0 >> (4 * ((portNum - 5) % 2)); // mask
                    octet |= epm.getId() << (4 * ((portNum - 5) % 2)); // new value
                    result[(portNum - 5) / 2] = (byte) octet;
                }
            }
        }

        return result;
    }
}

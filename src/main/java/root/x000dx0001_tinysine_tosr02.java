/*
 * Drives a two-relay module with a temperature sensor over an interface supplied at init. Every
 * request is one function-code byte followed by END_OF_LINE, sent with iface.communicate. inquire
 * asks for the relay states and then the raw temperature, and stores both in the caller's measure
 * map. exec turns relay 1 or 2 on or off. To toggle a relay, it first calls inquire to learn the
 * relay's state. info throws UnsupportedOperationException, so callers cannot query device info.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

/**
 * @description TinySine ToSR02 relay module driver
 */
public class x000dx0001_tinysine_tosr02 extends DeviceInstance {
    /* CC_Device_Instance_Attributes_Begin */
    private static final ECommandType[] SUPPORTED_CMDS = {
        ECommandType.TURN_OFF,  
        ECommandType.TURN_ON, 
        ECommandType.SWITCH
    };

    /**
     * Function codes are placed as the first byte of a request. Only the relay-state,
     * raw-temperature and relay 1/2 set codes are sent by the methods below.
     */
    public static final byte FC_GET_SOFTWARE_VERSION = (byte) 0x5A;
    public static final byte FC_GET_RELAY_STATES = (byte) 0x5B;
    public static final byte FC_GET_DC_INPUT_VOLTAGE = (byte) 0x5D; 
    public static final byte FC_GET_TEMPERATURE_RAW_DATA = (byte) 0x61;
    public static final byte FC_GET_TEMPERATURE_CHAR_OUTPUT = (byte) 0x62;
    public static final byte FC_SET_ALL_RELAYS_TO_POS_1 = (byte) 0x64;
    public static final byte FC_SET_RELAY_1_TO_POS_1 = (byte) 0x65;
    public static final byte FC_SET_RELAY_2_TO_POS_1 = (byte) 0x66;
    public static final byte FC_SET_RELAY_3_TO_POS_1 = (byte) 0x67;
    public static final byte FC_SET_RELAY_4_TO_POS_1 = (byte) 0x68;
    public static final byte FC_SET_RELAY_5_TO_POS_1 = (byte) 0x69;
    public static final byte FC_SET_RELAY_6_TO_POS_1 = (byte) 0x6A;
    public static final byte FC_SET_RELAY_7_TO_POS_1 = (byte) 0x6B;
    public static final byte FC_SET_RELAY_8_TO_POS_1 = (byte) 0x6C;
    public static final byte FC_SET_ALL_RELAYS_TO_POS_0 = (byte) 0x6E;
    public static final byte FC_SET_RELAY_1_TO_POS_0 = (byte) 0x6F;
    public static final byte FC_SET_RELAY_2_TO_POS_0 = (byte) 0x70;
    public static final byte FC_SET_RELAY_3_TO_POS_0 = (byte) 0x71;
    public static final byte FC_SET_RELAY_4_TO_POS_0 = (byte) 0x72;
    public static final byte FC_SET_RELAY_5_TO_POS_0 = (byte) 0x73;
    public static final byte FC_SET_RELAY_6_TO_POS_0 = (byte) 0x74;
    public static final byte FC_SET_RELAY_7_TO_POS_0 = (byte) 0x75;
    public static final byte FC_SET_RELAY_8_TO_POS_0 = (byte) 0x76;
 
    /**
     * Appended as the second byte of every request this class builds.
     */
    public final static byte END_OF_LINE = '\r';
    /* CC_Device_Instance_Attributes_End */

    /**
     * @description generic device constructor
     * @param _log
     * @param _storage
     * @param _timeDelta
     */
    public x000dx0001_tinysine_tosr02(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        /* CC_Device_Instance_Constructor_Begin */
        super(_log, _storage, _timeDelta);
        // The version string is set here so that it is in place before init runs.
        version = "0.1.0";
        /* CC_Device_Instance_Constructor_End */
    }

    /**
     * @description generic method init()
     *
     * @param _parentGateway
     * @param _iface
     * @param _params
     *
     * @return EProcResult
     */
    @Override
    public EProcResult init (
        Instance _parentGateway,
        Interface _iface,
        HashMap<Integer, String> _params
    ) {
        /* CC_Device_Instance_Init_Begin */
        EProcResult result = EProcResult.OK;

        // init properties
        iface = _iface;
        // iface must be set before inquire or exec, because both call iface.communicate on it
        // without a null check.
        params = _params;
        /* CC_Device_Instance_Init_End */

        return result;
    }

    /**
     * @description generic method inquire()
     * @param _measures     pointer to data hash map
     * @param _events       pointer to events hash map (not supported)
     * @return EProcResult
     */
    @Override
    public EProcResult inquire (
        HashMap<Integer, Object> _measures,
        HashMap<Integer, Event> _events
    ) {
        /* CC_Device_Instance_Inquire_Begin */
        EProcResult                 result;

        // The two requests run in order, relay states first. The first non-OK result is returned
        // at once, so the temperature request is skipped when the state read fails.
        try {
            byte[]                  reqData;
            Packet                  reqvPacket;
            Packet                  respPacket;

            // request relay states, terminated by delimiter
            reqData = new byte[] { FC_GET_RELAY_STATES, END_OF_LINE };

            reqvPacket = new Packet(reqData);
            // The second argument is 1 here and 2 for the temperature request, matching the number
            // of response bytes read afterwards.
            respPacket = iface.communicate(reqvPacket, 1, false);

            // wait for response
            try {
                // The code pauses 50 ms after each exchange, and an interrupt during the pause is
                // ignored.
                Thread.sleep(50);
            } catch (Exception ex) {
                // do nothing
            }

            // parse response
            if (EProcResult.OK == respPacket.getResult()) { 
                // fill results
                _measures.put(0x01000000 | EMeasureType.CNTR_PORT.getId(), 0 != (0x01 & respPacket.getData()[0]));
                // Keys put the channel number in the top byte, ORed with the CNTR_PORT id. Bit 0
                // of the state byte is relay 1 and bit 1 is relay 2. For example, a state byte of
                // 0x02 gives relay 1 false and relay 2 true. exec rebuilds the same key as channel
                // << 24.
                _measures.put(0x02000000 | EMeasureType.CNTR_PORT.getId(), 0 != (0x02 & respPacket.getData()[0]));
            } else {
                // Nothing has been added to _measures yet when this early return happens.
                return respPacket.getResult();
            }
            
            // request raw temperature, terminated by delimiter
            reqData = new byte[] { FC_GET_TEMPERATURE_RAW_DATA, END_OF_LINE };

            reqvPacket = new Packet(reqData);
            // The two response bytes are read as a big-endian signed 16-bit value and divided by
            // 16. For example, 0x01 0x90 gives 400 / 16 = 25.0, and 0xFF 0xF0 gives -16 / 16 =
            // -1.0.
            respPacket = iface.communicate(reqvPacket, 2, false);

            // wait for response
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
                // do nothing
            }

            // parse response
            if (EProcResult.OK == respPacket.getResult()) { 
                // fill results
                _measures.put(EMeasureType.TEMPERATURE.getId(), ((short)(((0xFF & respPacket.getData()[0])*256)+(0xFF & respPacket.getData()[1]))) / 16.0f);
            } else {
                // The relay-state entries already put into _measures stay there even though the
                // temperature read failed.
                return respPacket.getResult();
            }

            // OK is reached only when both exchanges succeeded and both sets of measures were
            // stored.
            result = EProcResult.OK;
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            // A response shorter than the bytes indexed above, or a null _measures, throws an
            // exception. It ends up here, where it is logged and reported as FAULT.
            result = EProcResult.FAULT;
        }
        
        return result;
        /* CC_Device_Instance_Inquire_End */
    }

    /**
     * @description generic method exec()
     * @param _command      EComand to exec
     * @param _channelNum   channel number
     * @param _param        command parameter
     * @return EProcResult
     */
    @Override
    public EProcResult exec (
        ECommandType _command,
        int _channelNum,
        byte[] _param
    ) {
        /* CC_Device_Instance_Exec_Begin */
        EProcResult                 result;
        // Only channels 1 and 2 are accepted, and any other channel returns UNSUPPORTED. This is
        // why the ternaries below can treat every channel other than 1 as relay 2.
        try {
            if (
                // relays
                (1 == _channelNum) ||
                (2 == _channelNum)
            ) {
                // check list
                if (!Arrays.asList(SUPPORTED_CMDS).contains(_command)) {
                    // The check compares _command against SUPPORTED_CMDS, so a command must be
                    // listed there to get past this point.
                    return EProcResult.UNSUPPORTED;
                }
                
                // check parameters
                if (
                    (ECommandType.TURN_OFF == _command) ||
                    (ECommandType.TURN_ON == _command)
                ) {
                    // nop
                } else if (ECommandType.SWITCH == _command) {
                    // nop
                } else {
                    return EProcResult.UNSUPPORTED;
                }

                // prepare command
                byte[] reqData = new byte[] { 0x00, END_OF_LINE };
                // TURN_ON and TURN_OFF map straight to the set code for the chosen relay, and the
                // device is not read first.
                if (ECommandType.TURN_ON == _command) {
                    // select function
                    reqData[0] = ( 1 == _channelNum ) ? FC_SET_RELAY_1_TO_POS_1 : FC_SET_RELAY_2_TO_POS_1;
                } else if (ECommandType.TURN_OFF == _command) {
                    // select function
                    reqData[0] = ( 1 == _channelNum ) ? FC_SET_RELAY_1_TO_POS_0 : FC_SET_RELAY_2_TO_POS_0;
                } else if (ECommandType.SWITCH == _command) {
                    // get current value first
                    HashMap<Integer, Object>      measures = new HashMap<Integer, Object>();

                    // call inquire
                    EProcResult readResult = inquire(measures, null);

                    // also return if not OK
                    if (EProcResult.OK != readResult) {
                        // SWITCH costs a full inquire, which is two round trips including the
                        // temperature. A failed read is passed back unchanged. On success, a relay
                        // that is on gets its POS_0 code and a relay that is off gets its POS_1
                        // code. For example, if channel 2 reads true, FC_SET_RELAY_2_TO_POS_0 is
                        // sent.
                        return readResult;
                    } else {
                        // if ON
                        if ((boolean)measures.get((_channelNum << 24) | EMeasureType.CNTR_PORT.getId())) {
                            // set to OFF
                            reqData[0] = ( 1 == _channelNum ) ? FC_SET_RELAY_1_TO_POS_0 : FC_SET_RELAY_2_TO_POS_0;
                        }
                        // if OFF
                        else {
                            // set to ON
                            reqData[0] = ( 1 == _channelNum ) ? FC_SET_RELAY_1_TO_POS_1 : FC_SET_RELAY_2_TO_POS_1;
                        }
                    }
                } else {
                    return EProcResult.UNSUPPORTED;
                }
                // prepare and send command
                Packet reqvPacket = new Packet(reqData);
                // A count of 0 is passed for this call, and no response bytes are read afterwards.
                // Only the packet's result is used.
                Packet respPacket = iface.communicate(reqvPacket, 0, false);
                // wait for response
                try {
                    // This uses the same 50 ms pause as inquire, and here too an interrupt is
                    // ignored.
                    Thread.sleep(50);
                } catch (Exception ex) {
                    // do nothing
                }

                // parse response
                result = respPacket.getResult();
            } else {
                return EProcResult.UNSUPPORTED;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            
            // Any exception from building or sending the command, or from a missing measure during
            // SWITCH, is logged and reported as FAULT.
            result = EProcResult.FAULT;
        }
    
        // Returns the device's response result, or FAULT from the catch.
        return result;
        /* CC_Device_Instance_Exec_End */
    }

    /**
     * @description generic method info()
     * @param _info pointer to peripheral info (not used)
     * @param _uidAddressing
     * @return EProcResult 
     */
    @Override
    public EProcResult info (
        DeviceInfo _info,
        boolean _uidAddressing
    ) {
        /* CC_Device_Instance_Info_Begin */
        throw new UnsupportedOperationException("Not supported yet.");
        /* CC_Device_Instance_Info_End */
    }

    /* CC_Device_Instance_Internals_Begin */
    /* CC_Device_Instance_Internals_End */
}

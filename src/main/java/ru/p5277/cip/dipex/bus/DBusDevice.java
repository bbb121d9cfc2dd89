package ru.p5277.cip.dipex.bus;

import c5277_configuration.BlockendCR;
import c5277_configuration.BlockstartCR;
import c5277_configuration.ChannelBlockstartCR;
import c5277_configuration.ChoiceboxCR;
import c5277_configuration.ConfigurationRecord;
import c5277_configuration.EKeyword;
import c5277_configuration.KeywordCR;
import c5277_configuration.TextfieldCR;
import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import ru.p5277.cip.dipex.bus.enums.ECRName;
import ru.p5277.cip.dipex.bus.enums.EDBusCode;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersResp;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersSet;
import ru.p5277.cip.dipex.bus.functions.DBusFunction;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A dipex device on the DBus at the interface's BUS_ADDR. It reports its measures as events; the controller
 * sends it its init data, commands and triggers (see DBusPacket for the frame). A trigger makes the device run
 * a command on one of its channels when a measure of another device (by UID) meets a condition.
 */
public abstract class DBusDevice extends DeviceEvInstance {
    public static final HashMap<Integer, String> BOOLEAN_MAP = new HashMap<>();
    public static final HashMap<Integer, String> CONDITIONS_MAP = new HashMap<>();
    /**
     * The bus command ids: the index of each command here.
     */
    private static final ECommandType[] COMMANDS = {ECommandType.TURN_OFF, ECommandType.TURN_ON, ECommandType.SWITCH,
            ECommandType.SET_TIMER, ECommandType.SET_POWER};
    private static final int TRIGGERS_PER_CHANNEL = 2;

    static {
        BOOLEAN_MAP.put(0, "no");
        BOOLEAN_MAP.put(1, "yes");
        CONDITIONS_MAP.put(1, "=");
        CONDITIONS_MAP.put(2, "!=");
        CONDITIONS_MAP.put(3, ">");
        CONDITIONS_MAP.put(4, "<");
    }

    protected int addr = -1;

    public DBusDevice(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
    }

    /**
     * What the device gets at init; null sends nothing.
     */
    public abstract byte[] getInitData();

    public static ECommandType CmdId2ECmdType(int _cmdId) {
        return (0 <= _cmdId && COMMANDS.length > _cmdId) ? COMMANDS[_cmdId] : ECommandType.UNSUPPORTED;
    }

    /**
     * Throws for a command the bus has no id for.
     */
    public static int ECmdType2CmdId(ECommandType _command) {
        int result = Arrays.asList(COMMANDS).indexOf(_command);
        if (0 > result) {
            throw new IllegalArgumentException("No bus command for " + _command);
        }
        return result;
    }

    @Override
    public EProcResult init(Instance _parent, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = super.init(_parent, _iface, _params);
        try {
            int busAddr = Integer.parseInt(iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if (0 > busAddr || 255 < busAddr) {
                result = EProcResult.FAULT;
            } else {
                addr = busAddr;
                byte[] initData = getInitData();
                if (null != initData) {
                    result = request(new DBusFunction(EDBusCode.INIT, initData));
                }
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        return EProcResult.IN_ORDER;
    }

    /**
     * Sends the command id, the channel and the param; a command without a bus id is UNSUPPORTED.
     */
    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        EProcResult result = EProcResult.UNSUPPORTED;
        int cmdId = Arrays.asList(COMMANDS).indexOf(_command);
        if (0 <= cmdId) {
            byte[] param = (null == _param) ? new byte[0] : _param;
            byte[] body = new byte[2 + param.length];
            body[0] = (byte) cmdId;
            body[1] = (byte) _channelNum;
            System.arraycopy(param, 0, body, 2, param.length);
            result = request(new DBusFunction(EDBusCode.COMMAND, body));
        }
        return result;
    }

    /**
     * The device's triggers block of that size; null without an answer.
     */
    public DBusFunctTriggersResp getTriggers(int _size) {
        DBusFunctTriggersResp result = null;
        try {
            Packet reply = communicate(new DBusFunction(EDBusCode.TRIGGERS_GET, new byte[]{(byte) _size}), _size);
            if (reply instanceof DBusPacket && ((DBusPacket) reply).getFunction() instanceof DBusFunctTriggersResp) {
                result = (DBusFunctTriggersResp) ((DBusPacket) reply).getFunction();
            }
        } catch (ParseException ex) {
            log(ELogType.ERR, ex);
        }
        return result;
    }

    public EProcResult setTriggers(DBusFunctTriggersSet _triggers) {
        return request(_triggers);
    }

    /**
     * Empty trigger records: 0 opens the block; channel c (from 0) has its ChannelBlockstartCR at 16c + 1, its
     * trigger t (from 0) in 16c + 7t + 2 (start), + 3…7 (device UID, measure, condition, value, command), + 8
     * (end), and its end at 16c + 16; the block ends at 16 * _channels + 1.
     */
    public void setDefaultConfiguration(HashMap<Integer, ConfigurationRecord> _records, int _channels, ELang _lang) {
        _records.put(0, new BlockstartCR(0, ECRName.THRESHOLDS.getText(_lang), true));
        for (int channel = 0; channel < _channels; channel++) {
            int index = 16 * channel;
            _records.put(index + 1, new ChannelBlockstartCR(index + 1, Integer.toString(((channel + 1) << 24) | EMeasureType.CNTR_PORT.getId())));
            for (int trigger = 0; trigger < TRIGGERS_PER_CHANNEL; trigger++, index += 7) {
                _records.put(index + 2, new BlockstartCR(index + 2, ECRName.TRIGGER.getText(_lang) + " " + (trigger + 1), false));
                _records.put(index + 3, new KeywordCR(index + 3, ECRName.TR_DEVICE.getText(_lang), "", EKeyword.DEVICE_UID));
                _records.put(index + 4, new KeywordCR(index + 4, ECRName.TR_MEASURE.getText(_lang), "", EKeyword.DEVICE_MEASURE));
                _records.put(index + 5, new ChoiceboxCR(index + 5, ECRName.TR_CONDITION.getText(_lang), "", CONDITIONS_MAP));
                _records.put(index + 6, new TextfieldCR(index + 6, ECRName.TR_VALUE.getText(_lang), "", "^\\d{1,10}(\\.\\d{1,3}){0,1}"));
                _records.put(index + 7, new KeywordCR(index + 7, ECRName.TR_COMMAND.getText(_lang), "", Integer.toString(channel),
                        EKeyword.DEVICE_COMMAND));
                _records.put(index + 8, new BlockendCR(index + 8));
            }
            _records.put(16 * channel + 16, new BlockendCR(16 * channel + 16));
        }
        _records.put(16 * _channels + 1, new BlockendCR(16 * _channels + 1));
    }

    /**
     * Hands the frames of this address on as DBusPackets, and what is no frame as it came (the devices' NO-DBUS-MODE).
     */
    @Override
    public void receiverInit(DeviceHandler _handler) {
        iface.setHandler(_packet -> {
            Packet packet = _packet;
            try {
                DBusPacket dbp = new DBusPacket(_packet);
                packet = (addr == dbp.getAddr()) ? dbp : null;
            } catch (ParseException ex) {
                // handed on as it came
            }
            if (null != packet) {
                _handler.event(inst, packet);
            }
            return null;
        });
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        return EProcResult.UNSUPPORTED;
    }

    /**
     * Sends a function to this device: gives the reply as a DBusPacket, or the interface's packet when none came.
     */
    private Packet communicate(DBusFunction _function, int _replyBodySize) throws ParseException {
        Packet result = iface.communicate(new DBusPacket(addr, _function), DBusPacket.OVERHEAD + _replyBodySize, false);
        if (EProcResult.OK == result.getResult() || EProcResult.PARTIAL == result.getResult()) {
            DBusPacket reply = new DBusPacket(result);
            if (addr != reply.getAddr()) {
                throw new ParseException("Reply from address " + reply.getAddr(), 0);
            }
            result = reply;
        }
        return result;
    }

    /**
     * OK when the device acknowledges, REJECTED when it refuses, INVALID_DATA for a frame that does not check.
     */
    private EProcResult request(DBusFunction _function) {
        EProcResult result;
        try {
            Packet reply = communicate(_function, 0);
            if (!(reply instanceof DBusPacket)) {
                result = reply.getResult();
            } else {
                result = (EDBusCode.RESP_OK == ((DBusPacket) reply).getFunction().getCode()) ? EProcResult.OK : EProcResult.REJECTED;
            }
        } catch (ParseException ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.INVALID_DATA;
        }
        return result;
    }
}

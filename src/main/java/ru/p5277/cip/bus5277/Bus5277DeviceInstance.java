package ru.p5277.cip.bus5277;

import c5277_interfaces.DeviceHandler;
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
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.Arrays;
import java.util.HashMap;

import ru.p5277.cip.bus5277.enums.E5277_PM;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

/**
 * A device on the 5277 bus at the interface's BUS_ADDR. Its interface hands back every reply as a
 * Bus5277Packet, and follows the device to a new address once an ADDR_SET is answered OK. A poll reads
 * dataSize bytes of the device's data; the driver parses them in dataParser, as it parses the body of an
 * event frame.
 */
public abstract class Bus5277DeviceInstance extends DeviceEvInstance {
    protected Integer addr;
    protected BodyInfo info;
    protected long uptime;
    private final int dataSize;

    public Bus5277DeviceInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta, int _dataSize) {
        super(_log, _storage, _timeDelta);
        dataSize = _dataSize;
    }

    /**
     * Parses the device's data: _uptime is the device's uptime for a poll, the time of arrival for an event.
     */
    protected abstract void dataParser(long _uptime, byte[] _data, HashMap<Integer, Object> _measures, boolean _isEvent);

    protected abstract EProcResult inquireRs485(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);

    @Override
    public EProcResult init(Instance _parent, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = EProcResult.FAULT;
        try {
            int busAddr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
            if (0 <= busAddr && busAddr <= 0xff) {
                addr = busAddr;
                result = super.init(_parent, wrap(_iface), _params);
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
        }
        return result;
    }

    private Interface wrap(Interface _iface) {
        Interface result = new Interface(_iface.getType(), _iface.getParams(), _iface.getTimeout()) {
            @Override
            public EProcResult connect(HashMap<Integer, String> _params) {
                return _iface.connect(_params);
            }

            @Override
            public Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
                Bus5277Packet result = new Bus5277Packet(_iface.communicate(_reqvPacket, _expectedSize, _timeout, _silentMode));
                byte[] request = _reqvPacket.getData();
                if (EFunc.ADDR_SET.getId() == request[1] && EResp.OK == result.getResp()) {
                    addr = request[Bus5277Packet.HEADER_SIZE] & 0xff;
                    params.put(EParamType.BUS_ADDR.getId(), Integer.toString(addr));
                }
                return result;
            }

            @Override
            public EProcResult disconnect() {
                return _iface.disconnect();
            }

            @Override
            public void setHandler(InterfaceReceiveHandler _handler) {
                _iface.setHandler(_handler);
            }
        };
        return result;
    }

    /**
     * The driver's result for a reply: OK, TIMEOUT when none came, INVALID_DATA for any other.
     */
    private EProcResult result(Bus5277Packet _respB5p) {
        EProcResult result = EProcResult.INVALID_DATA;
        if (EResp.OK == _respB5p.getResp()) {
            result = EProcResult.OK;
        } else if (EResp.NO_ANSWER == _respB5p.getResp()) {
            result = EProcResult.TIMEOUT;
        }
        return result;
    }

    /**
     * Reads the device's uptime and dataSize bytes of its data (DATA_READ) and parses them.
     */
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        EProcResult result = EProcResult.FAULT;
        try {
            Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.DATA_READ, addr, new BodyData(0, dataSize)),
                    Bus5277Packet.HEADER_SIZE + 5 + dataSize + 1, false);
            result = result(respB5p);
            if (EProcResult.OK == result) {
                BodyRaw body = respB5p.getBody();
                uptime = body.getUptime();
                byte[] data = body.getData();
                dataParser(uptime, Arrays.copyOfRange(data, 5, data.length), _measures, false);
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    /**
     * Sends COMMAND (channel, command id, param) when the channel is within 1.._channels and the command is
     * one of _allowed; else UNSUPPORTED with nothing sent.
     */
    public EProcResult exec(ECommandType _command, int _channel, byte[] _param, int _channels, ECommandType... _allowed) {
        EProcResult result = EProcResult.UNSUPPORTED;
        if (1 <= _channel && _channel <= _channels && Arrays.asList(_allowed).contains(_command)) {
            try {
                byte[] param = (null == _param) ? new byte[0] : _param;
                byte[] body = new byte[2 + param.length];
                body[0] = (byte) _channel;
                body[1] = (byte) _command.getId();
                System.arraycopy(param, 0, body, 2, param.length);
                result = result((Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.COMMAND, addr, new BodyRaw(body, 0, body.length)),
                        Bus5277Packet.HEADER_SIZE + 1, false));
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
                result = EProcResult.FAULT;
            }
        }
        return result;
    }

    /**
     * Reads the extension port's value that follows in _body, by the port's mode: a digital input or button
     * gives one byte (DATA_PORT, bit 0), a DS18B20 an SDNF (TEMPERATURE). The value goes under _type when
     * one is given (an event's measure type).
     */
    protected void eportParser(E5277_PM _pm, EMeasureType _type, BodyRaw _body, HashMap<Integer, Object> _measures) {
        switch (_pm) {
            case PM_DI:
            case PM_DIH:
            case PM_BUTTON:
                _measures.put((null == _type ? EMeasureType.DATA_PORT : _type).getId(), 0 != (_body.getByte() & 0x01));
                break;
            case PM_DS18B20:
                _measures.put((null == _type ? EMeasureType.TEMPERATURE : _type).getId(), _body.getSdnf());
                break;
            default:
                break;
        }
    }

    /**
     * Hands the EVENT frames of this device's address that arrive on the interface to _handler.
     */
    @Override
    public void receiverInit(DeviceHandler _handler) {
        iface.setHandler(_packet -> {
            Bus5277Packet b5p = new Bus5277Packet(_packet);
            if (b5p.isEvent() && b5p.getAddr() == addr) {
                _handler.event(inst, b5p);
            }
            return null;
        });
    }

    @Override
    public EProcResult event(Packet _packet, HashMap<Integer, Object> _measures) {
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            Bus5277Packet b5p = new Bus5277Packet(_packet);
            if (b5p.isEvent()) {
                dataParser(getCurrentTimeMillis(), b5p.getBody().getData(), _measures, true);
                result = EProcResult.OK;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    /**
     * Reads the device's INFO and keeps it in info.
     */
    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        EProcResult result = EProcResult.FAULT;
        try {
            Bus5277Packet respB5p = (Bus5277Packet) iface.communicate(new Bus5277Packet(EFunc.INFO, addr),
                    Bus5277Packet.HEADER_SIZE + BodyInfo.SIZE + 1, false);
            result = result(respB5p);
            if (EProcResult.OK == result) {
                info = new BodyInfo(respB5p.getBody().getData(), 0);
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }
}

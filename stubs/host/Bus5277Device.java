// Stand-in for a device on the 5277 bus: its address, INFO values, settings block and data, answering the bus frames.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import ru.p5277.cip.bus5277.BodyInfo;
import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

/**
 * Keys: addr (else the BUS_ADDR parameter), type, serial, pcb, fw (tenths), settings and data (hex), uptime,
 * sw (the data byte whose bit channel-1 TURN_ON or ENABLE, TURN_OFF or DISABLE and SWITCH set, clear and toggle; 0). Answers a
 * frame that checks at its address (INFO also at 0); refuses (code 0x81) what it can't do.
 */
public class Bus5277Device extends Device {
    private static final int REFUSED = 0x81;

    private int addr;
    private byte[] settingsBlock;
    private byte[] data;

    @Override
    public Interface iface(HashMap<Integer, String> _params) {
        addr = getInt("addr", Integer.parseInt(_params.getOrDefault(EParamType.BUS_ADDR.getId(), "1")));
        settingsBlock = Utils.parseHexBinary(get("settings", "00000000000000000000000000000000"));
        data = Utils.parseHexBinary(get("data", ""));
        return super.iface(_params);
    }

    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        int size = _request.length;
        if (4 > size || size != (_request[2] & 0xff) + 4 || _request[size - 1] != sum(_request, size - 1)) {
            return super.answer(_iface, _request);
        }
        EFunc func = Arrays.stream(EFunc.values()).filter(f -> f.getId() == _request[1]).findFirst().orElse(null);
        int to = _request[0] & 0xff;
        byte[] body = Arrays.copyOfRange(_request, Bus5277Packet.HEADER_SIZE, size - 1);
        if (to != addr && !(0 == to && EFunc.INFO == func)) {
            print(func + " at " + to + ": not mine (" + addr + ")");
            return null;
        }
        byte[] reply = new byte[0];
        String note = null;
        int code = EResp.OK.getId();
        int at = (1 < body.length) ? body[0] & 0xff : 0;
        if (EFunc.INFO == func) {
            reply = ByteBuffer.allocate(BodyInfo.SIZE).put((byte) addr).putShort((short) getInt("type", 0)).putLong(Long.decode(get("serial", "0")))
                    .put((byte) getInt("pcb", 0)).put((byte) getInt("fw", 0)).array();
        } else if (EFunc.SETTINGS_READ == func && 2 == body.length && at + (body[1] & 0xff) <= settingsBlock.length) {
            reply = Arrays.copyOfRange(settingsBlock, at, at + (body[1] & 0xff));
        } else if (EFunc.SETTINGS_WRITE == func && 0 < body.length && at + body.length - 1 <= settingsBlock.length) {
            System.arraycopy(body, 1, settingsBlock, at, body.length - 1);
        } else if (EFunc.ADDR_SET == func && 1 == body.length) {
            addr = body[0] & 0xff;
        } else if (EFunc.DATA_READ == func && 2 == body.length) {
            byte[] uptime = ByteBuffer.allocate(8).putLong(Long.decode(get("uptime", "0"))).array();
            byte[] part = Arrays.copyOfRange(data, Math.min(at, data.length), Math.min(at + (body[1] & 0xff), data.length));
            reply = Arrays.copyOfRange(uptime, 3, 8 + part.length);
            System.arraycopy(part, 0, reply, 5, part.length);
        } else if (EFunc.COMMAND == func && 2 <= body.length) {
            note = command(body[0] & 0xff, ECommandType.fromInt(body[1] & 0xff), Arrays.copyOfRange(body, 2, body.length));
        } else {
            code = REFUSED;
        }
        print(func + " at " + to + ": " + (null != note ? note : (Utils.printHexBinary(body) + (REFUSED == code ? " refused" : " -> " + Utils.printHexBinary(reply))).trim()));
        return frame(code, reply);
    }

    private String command(int _channel, ECommandType _command, byte[] _param) {
        int sw = getInt("sw", 0);
        int bit = 1 << (_channel - 1);
        if (sw < data.length && 1 <= _channel && _channel <= 8) {
            if (ECommandType.TURN_ON == _command || ECommandType.ENABLE == _command || ECommandType.SWITCH == _command && 0 == (data[sw] & bit)) {
                data[sw] |= bit;
            } else if (ECommandType.TURN_OFF == _command || ECommandType.DISABLE == _command || ECommandType.SWITCH == _command) {
                data[sw] &= ~bit;
            }
        }
        return "channel " + _channel + " " + _command + (0 < _param.length ? " param " + Utils.printHexBinary(_param) : "") + ", data " + Utils.printHexBinary(data);
    }

    /**
     * `event <hex>`: an EVENT frame from this device with that body.
     */
    @Override
    public Packet event(String _arg) {
        print("sends EVENT " + _arg);
        return new Packet(frame(EFunc.EVENT.getId(), Utils.parseHexBinary(_arg)));
    }

    private byte[] frame(int _code, byte[] _body) {
        byte[] result = new byte[_body.length + 4];
        result[0] = (byte) addr;
        result[1] = (byte) _code;
        result[2] = (byte) _body.length;
        System.arraycopy(_body, 0, result, Bus5277Packet.HEADER_SIZE, _body.length);
        result[result.length - 1] = sum(result, result.length - 1);
        return result;
    }

    private static byte sum(byte[] _data, int _length) {
        int result = 0;
        for (int pos = 0; pos < _length; pos++) {
            result += _data[pos];
        }
        return (byte) result;
    }
}

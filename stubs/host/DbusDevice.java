// Stand-in for a dipex module on the DBus (I/O module, DIN x8, DOUT x8): init data, commands and triggers at its address, and its events.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.interfaces.Interface;
import ru.p5277.cip.dipex.bus.DBusDevice;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.enums.EDBusCode;

import java.util.Arrays;
import java.util.HashMap;

/**
 * addr=<n> (the interface's BUS_ADDR by default), triggers=<hex> (its triggers block, zero-padded to the size
 * asked), outputs=<n> (its output bits). `event <hex>` sends an event frame with that body, `event raw:<hex>`
 * the bytes as they are.
 */
public class DbusDevice extends Device {
    private int addr;
    private byte[] triggers;
    private int outputs;

    @Override
    public Interface iface(HashMap<Integer, String> _params) {
        addr = getInt("addr", Integer.parseInt(_params.getOrDefault(EParamType.BUS_ADDR.getId(), "1")));
        triggers = Utils.parseHexBinary(get("triggers", ""));
        outputs = getInt("outputs", 0);
        return super.iface(_params);
    }

    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        int size = _request.length;
        if (DBusPacket.OVERHEAD > size || (_request[2] & 0xFF) != size - DBusPacket.OVERHEAD || addr != (_request[0] & 0xFF)
                || !Arrays.equals(Utils.CRC16(_request, 0, size - 2), Arrays.copyOfRange(_request, size - 2, size))) {
            return super.answer(_iface, _request);
        }
        byte[] body = Arrays.copyOfRange(_request, 3, size - 2);
        EDBusCode result = EDBusCode.RESP_OK;
        byte[] data = new byte[0];
        switch (EDBusCode.fromInt(_request[1] & 0xFF)) {
            case INIT:
                print("init data " + Utils.printHexBinary(body));
                break;
            case COMMAND:
                ECommandType command = DBusDevice.CmdId2ECmdType(body[0]);
                int bit = 1 << (body[1] - 1);
                outputs = (ECommandType.TURN_ON == command) ? outputs | bit : (ECommandType.TURN_OFF == command) ? outputs & ~bit
                        : (ECommandType.SWITCH == command) ? outputs ^ bit : outputs;
                result = (ECommandType.UNSUPPORTED == command) ? EDBusCode.RESP_ERROR : result;
                print("command " + command + " channel " + body[1] + (2 < body.length ? " param " + Utils.printHexBinary(body, 2, body.length - 2) : "")
                        + ", outputs " + Utils.Byte2Hex(outputs));
                break;
            case TRIGGERS_GET:
                data = Arrays.copyOf(triggers, body[0] & 0xFF);
                result = EDBusCode.RESP_TRIGGERS;
                print("triggers read: " + used(data));
                break;
            case TRIGGERS_SET:
                triggers = body;
                print("triggers written: " + used(body));
                break;
            default:
                return super.answer(_iface, _request);
        }
        return frame(result, data);
    }

    @Override
    public Packet event(String _arg) {
        byte[] data = _arg.startsWith("raw:") ? Utils.parseHexBinary(_arg.substring(4)) : frame(EDBusCode.EVENT, Utils.parseHexBinary(_arg));
        print("sends " + Utils.printHexBinary(data));
        return new Packet(data);
    }

    /**
     * A triggers block in hex up to its last byte that is not 0, and its size.
     */
    private static String used(byte[] _block) {
        return Utils.printHexBinary(_block).replaceAll("(00)+$", "") + " (" + _block.length + " bytes)";
    }

    private byte[] frame(EDBusCode _code, byte[] _body) {
        byte[] result = new byte[DBusPacket.OVERHEAD + _body.length];
        result[0] = (byte) addr;
        result[1] = (byte) _code.getId();
        result[2] = (byte) _body.length;
        System.arraycopy(_body, 0, result, 3, _body.length);
        System.arraycopy(Utils.CRC16(result, 0, result.length - 2), 0, result, result.length - 2, 2);
        return result;
    }
}

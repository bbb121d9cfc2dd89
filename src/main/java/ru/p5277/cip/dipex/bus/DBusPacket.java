package ru.p5277.cip.dipex.bus;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import ru.p5277.cip.dipex.bus.enums.EDBusCode;
import ru.p5277.cip.dipex.bus.functions.DBusFunctEvent;
import ru.p5277.cip.dipex.bus.functions.DBusFunctTriggersResp;
import ru.p5277.cip.dipex.bus.functions.DBusFunction;

import java.text.ParseException;
import java.util.Arrays;

/**
 * A DBus frame, both ways: the device's bus address (1), the function code (1, EDBusCode), the body size (1),
 * the body, then Utils.CRC16 of all bytes before it (2, high byte first). A request carries the address it
 * goes to, a reply or an event the address of the device that sends it.
 */
public class DBusPacket extends Packet {
    public static final int OVERHEAD = 5;

    private final int addr;
    private final DBusFunction function;

    public DBusPacket(int _addr, DBusFunction _function) {
        super(new byte[OVERHEAD + _function.getBody().length]);
        addr = _addr;
        function = _function;
        data[0] = (byte) _addr;
        data[1] = (byte) _function.getCode().getId();
        data[2] = (byte) _function.getBody().length;
        System.arraycopy(_function.getBody(), 0, data, 3, _function.getBody().length);
        byte[] crc = Utils.CRC16(data, 0, length - 2);
        data[length - 2] = crc[0];
        data[length - 1] = crc[1];
    }

    /**
     * Reads a frame that came in; throws when its size or CRC does not check.
     */
    public DBusPacket(Packet _packet) throws ParseException {
        super(_packet.getData(), _packet.getLength());
        result = _packet.getResult();
        if (OVERHEAD > length || (data[2] & 0xFF) != length - OVERHEAD) {
            throw new ParseException("Wrong frame size", 2);
        }
        byte[] crc = Utils.CRC16(data, 0, length - 2);
        if (crc[0] != data[length - 2] || crc[1] != data[length - 1]) {
            throw new ParseException("Wrong CRC", length - 2);
        }
        addr = data[0] & 0xFF;
        EDBusCode code = EDBusCode.fromInt(data[1] & 0xFF);
        byte[] body = Arrays.copyOfRange(data, 3, length - 2);
        if (EDBusCode.EVENT == code) {
            function = new DBusFunctEvent(body);
        } else if (EDBusCode.RESP_TRIGGERS == code) {
            function = new DBusFunctTriggersResp(body);
        } else {
            function = new DBusFunction(code, body);
        }
    }

    public int getAddr() {
        return addr;
    }

    public DBusFunction getFunction() {
        return function;
    }
}

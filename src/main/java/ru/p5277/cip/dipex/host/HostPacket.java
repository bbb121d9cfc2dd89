package ru.p5277.cip.dipex.host;

import c5277_interfaces.Packet;
import ru.p5277.cip.dipex.host.enums.EHostCode;
import ru.p5277.cip.dipex.host.functions.HostFunction;
import ru.p5277.cip.dipex.host.functions.HostResponse;

import java.util.Arrays;

/**
 * A packet between the controller and a dipex device on USB or I2C: one code byte (EHostCode), then the
 * function's data. A request carries a function code, a reply a result code; the ident reply is RESP_OK and
 * the 16 bytes of an IdentData, 17 bytes in all.
 */
public class HostPacket extends Packet {
    private final HostFunction function;

    public HostPacket(HostFunction _function) {
        super(encode(_function));
        function = _function;
    }

    /**
     * Reads a reply; an empty one carries no function.
     */
    public HostPacket(Packet _reply) {
        super(_reply.getData(), _reply.getLength());
        function = (0 == length) ? null
                : new HostResponse(EHostCode.fromInt(data[0] & 0xFF), Arrays.copyOfRange(data, 1, length));
    }

    private static byte[] encode(HostFunction _function) {
        byte[] result = new byte[1 + _function.getData().length];
        result[0] = (byte) _function.getCode().getId();
        System.arraycopy(_function.getData(), 0, result, 1, _function.getData().length);
        return result;
    }

    public HostFunction getFunction() {
        return function;
    }
}

// Stand-in for a Modbus RTU device: coils and four-byte float registers, CRC in standard order.
package host;

import c5277_interfaces.Utils;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Keys: `coils` the coils from 0 as 0s and 1s, `reg<n>` the float held in register n.
 */
public class ModbusDevice extends BusDevice {
    private final HashMap<Integer, Boolean> coils = new HashMap<>();
    private final HashMap<Integer, Float> floats = new HashMap<>();

    public ModbusDevice() {
        super(false);
    }

    @Override
    public void setup(HashMap<String, String> _settings, PrintStream _out) throws Exception {
        super.setup(_settings, _out);
        String bits = get("coils", "");
        for (int pos = 0; pos < bits.length(); pos++) {
            coils.put(pos, '1' == bits.charAt(pos));
        }
        for (Map.Entry<String, String> entry : _settings.entrySet()) {
            if (entry.getKey().startsWith("reg")) {
                floats.put(Integer.parseInt(entry.getKey().substring(3)), Float.parseFloat(entry.getValue()));
            }
        }
    }

    @Override
    protected byte[] reply(byte[] _request) {
        // Replies also to address 0, unlike Modbus, where a broadcast gets no reply.
        if (!accepts(_request)) {
            return null;
        }
        int func = _request[1] & 0xff;
        int start = (_request[2] & 0xff) << 8 | (_request[3] & 0xff);
        int count = (_request[4] & 0xff) << 8 | (_request[5] & 0xff);
        byte[] result = null;
        switch (func) {
            case 0x01:
                byte[] body = new byte[1 + (count + 7) / 8];
                body[0] = (byte) (body.length - 1);
                for (int pos = 0; pos < count; pos++) {
                    body[1 + pos / 8] |= coils.getOrDefault(start + pos, false) ? 1 << (pos % 8) : 0;
                }
                print("reads coils " + start + ".." + (start + count - 1) + ": " + Utils.printHexBinary(body, 1, body.length - 1));
                result = seal(func, body);
                break;
            case 0x05:
                // High byte 0xFF turns the coil on and anything else turns it off; Modbus allows
                // only FF00 and 0000.
                coils.put(start, 0xff == (_request[4] & 0xff));
                print("sets coil " + start + " to " + (coils.get(start) ? 1 : 0));
                result = seal(func, _request[2], _request[3], _request[4], _request[5]);
                break;
            case 0x03:
                // Each register yields four bytes of float here, while a Modbus register holds
                // two.
                ByteBuffer floatBody = ByteBuffer.allocate(1 + 4 * count).put((byte) (4 * count));
                for (int pos = 0; pos < count; pos++) {
                    floatBody.putFloat(floats.getOrDefault(start + pos, 0f));
                }
                print("reads float registers " + start + ".." + (start + count - 1) + ", " + start + " = " + floats.getOrDefault(start, 0f));
                result = seal(func, floatBody.array());
                break;
            default:
                print("ignores function " + Utils.Byte2Hex(func));
        }
        return result;
    }
}

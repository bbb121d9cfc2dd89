// Stand-in for the TOSR02 relay module: one-byte codes followed by CR, relay states and a raw temperature.
package host;

import c5277_interfaces.Utils;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * Keys: `relays` the relay states, bit 0 relay 1; `temp` the raw temperature in sixteenths of a degree.
 */
public class Tosr02Device extends Device {
    private int relays;
    private int temp;

    @Override
    public void setup(HashMap<String, String> _settings, PrintStream _out) throws Exception {
        super.setup(_settings, _out);
        relays = getInt("relays", 0);
        temp = (short) getInt("temp", 0);
    }

    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        int code = _request[0] & 0xff;
        byte[] result = null;
        if (0x5B == code) {
            result = new byte[]{(byte) relays};
        } else if (0x61 == code) {
            result = new byte[]{(byte) (temp >> 8), (byte) temp};
        } else if (0x64 <= code && 0x6C >= code) {
            relays |= (0x64 == code) ? 0xff : 1 << (code - 0x65);
        } else if (0x6E <= code && 0x76 >= code) {
            relays &= (0x6E == code) ? 0 : ~(1 << (code - 0x6F));
        } else {
            return super.answer(_iface, _request);
        }
        print("code " + Utils.Byte2Hex(code) + ((0x61 == code) ? ": temperature " + temp : ": relays " + Integer.toBinaryString(relays)));
        return result;
    }
}

// Stand-in for a device on a serial bus that answers at its address and signs its replies: base of the rs485, modbus and seb2a stand-ins.
package host;

import c5277_interfaces.Utils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keys: `addr` its address, `from` the address its replies carry (its own by default), `noise=1` spoils the
 * byte before the last of every reply (a checksum byte).
 */
public abstract class BusDevice extends Device {
    protected int addr;
    protected int from;
    private boolean noise;
    private final boolean highFirst;

    /**
     * @param _highFirst true when the CRC goes on the wire high byte first (5277 RS-485), false for Modbus order
     */
    protected BusDevice(boolean _highFirst) {
        highFirst = _highFirst;
    }

    @Override
    public void setup(HashMap<String, String> _settings, PrintStream _out) throws Exception {
        super.setup(_settings, _out);
        addr = getInt("addr", 1);
        from = getInt("from", addr);
        noise = 0 != getInt("noise", 0);
    }

    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        byte[] result = reply(_request);
        if (noise && null != result) {
            result[result.length - 2] ^= 1;
        }
        return result;
    }

    /**
     * The reply to a request, null when the device keeps silent.
     */
    protected abstract byte[] reply(byte[] _request);

    /**
     * True for a request with a right CRC sent to this address or to 0; prints why it is ignored otherwise.
     */
    protected boolean accepts(byte[] _request) {
        boolean result = false;
        int length = _request.length - 2;
        if (2 > length || !Arrays.equals(crc(_request, length), Arrays.copyOfRange(_request, length, _request.length))) {
            print("ignores " + Utils.printHexBinary(_request) + ": bad CRC");
        } else if (0 != _request[0] && addr != (_request[0] & 0xff)) {
            print("ignores " + Utils.printHexBinary(_request) + ": for address " + (_request[0] & 0xff));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The frame from this device: `from`, then the bytes given, then the CRC.
     */
    protected byte[] seal(int _func, byte... _body) {
        byte[] result = new byte[_body.length + 4];
        result[0] = (byte) from;
        result[1] = (byte) _func;
        System.arraycopy(_body, 0, result, 2, _body.length);
        System.arraycopy(crc(result, result.length - 2), 0, result, result.length - 2, 2);
        return result;
    }

    private byte[] crc(byte[] _data, int _length) {
        byte[] result = Utils.CRC16(_data, 0, _length);
        return highFirst ? result : new byte[]{result[1], result[0]};
    }
}

// Stand-in for a 5277 RS-485 sensor: a bank of one-byte registers and a list of history records.
package host;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keys: `regs` the registers from 0 in hex, `history` records as `time:hex,…` (time in the device's uptime,
 * 1 to 16 data bytes), `histreg` a register that holds the number of records (the IR receiver's 7). The CRC
 * goes high byte first. TURN_ON, TURN_OFF and SWITCH (0x05) set, clear and toggle the relay bits of register 7.
 */
public class Rs485Device extends BusDevice {
    private static final int RELAYS = 7;
    private final byte[] regs = new byte[0x10000];
    private final LinkedList<byte[]> history = new LinkedList<>();
    private int histReg;

    public Rs485Device() {
        super(true);
    }

    @Override
    public void setup(HashMap<String, String> _settings, PrintStream _out) throws Exception {
        super.setup(_settings, _out);
        byte[] init = Utils.parseHexBinary(get("regs", ""));
        System.arraycopy(init, 0, regs, 0, init.length);
        for (String record : get("history", "").split(",")) {
            if (!record.isEmpty()) {
                String[] parts = record.split(":");
                byte[] data = Utils.parseHexBinary(parts[1]);
                // id, 5-byte time, size, 16 data bytes
                byte[] entry = new byte[23];
                entry[0] = (byte) ((history.size() + 1) & 0x7f);
                long time = Long.parseLong(parts[0]);
                for (int pos = 0; pos < 5; pos++) {
                    entry[1 + pos] = (byte) (time >> (32 - 8 * pos));
                }
                entry[6] = (byte) data.length;
                System.arraycopy(data, 0, entry, 7, data.length);
                history.add(entry);
            }
        }
        histReg = getInt("histreg", -1);
        syncHistory();
    }

    @Override
    protected byte[] reply(byte[] _request) {
        if (!accepts(_request)) {
            return null;
        }
        int func = _request[1] & 0xff;
        int start = (6 <= _request.length) ? ((_request[2] & 0xff) << 8 | (_request[3] & 0xff)) : 0;
        int count = (8 <= _request.length) ? ((_request[4] & 0xff) << 8 | (_request[5] & 0xff)) : 0;
        byte[] result = null;
        switch (func) {
            case 0x03:
                print("reads registers " + start + ".." + (start + count - 1));
                result = seal(func, echo(_request, regs, start, count));
                break;
            case 0x05:
                ECommandType command = ECommandType.fromInt(_request[2] & 0xff);
                print("command " + command + " channel " + (_request[3] & 0xff));
                // the relay of channel n is bit 2(n - 1) of register 7, where the reed relay reads it
                int bit = 1 << (2 * ((_request[3] & 0xff) - 1));
                if (ECommandType.TURN_ON == command || ECommandType.SWITCH == command && 0 == (regs[RELAYS] & bit)) {
                    regs[RELAYS] |= bit;
                } else if (ECommandType.TURN_OFF == command || ECommandType.SWITCH == command) {
                    regs[RELAYS] &= ~bit;
                }
                result = seal(func, (byte) 0);
                break;
            case 0x07:
                print("history holds " + history.size());
                result = seal(history.size());
                break;
            case 0x0C:
                print(history.isEmpty() ? "has no record to send" : "sends record " + history.getFirst()[0]);
                if (!history.isEmpty()) {
                    result = seal(func, echo(_request, history.getFirst(), 0, 23));
                }
                break;
            case 0x0D:
                print(history.isEmpty() ? "has no record to drop" : "drops record " + history.removeFirst()[0]);
                syncHistory();
                result = seal(func);
                break;
            case 0x0F:
                System.arraycopy(_request, 6, regs, start, count);
                print("writes registers " + start + ".." + (start + count - 1) + ": " + Utils.printHexBinary(_request, 6, count));
                result = seal(func, (byte) 0);
                break;
            default:
                print("ignores function " + Utils.Byte2Hex(func));
        }
        return result;
    }

    /**
     * The request's bytes 2 and 3 followed by _length bytes of _data from _offset.
     */
    private static byte[] echo(byte[] _request, byte[] _data, int _offset, int _length) {
        byte[] result = new byte[2 + _length];
        result[0] = _request[2];
        result[1] = _request[3];
        System.arraycopy(_data, _offset, result, 2, _length);
        return result;
    }

    private void syncHistory() {
        if (0 <= histReg) {
            regs[histReg] = (byte) history.size();
        }
    }
}

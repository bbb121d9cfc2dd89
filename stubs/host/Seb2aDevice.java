// Stand-in for the SEB-2A energy meter: '#'…CR requests, '~'…CR replies, each with a two-hex-digit sum.
package host;

import c5277_interfaces.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Keys: `addr` (0–999), `password` (five characters), `power` the four digits its power reading shows, `t1`…`t4`
 * the eight-digit totals of the tariffs E, W, V, U. Answers only a request with its address, its password and a
 * right sum.
 */
public class Seb2aDevice extends BusDevice {
    private static final String TARIFFS = "EWVU";

    public Seb2aDevice() {
        super(false);
    }

    @Override
    protected byte[] reply(byte[] _request) {
        String request = new String(_request, StandardCharsets.ISO_8859_1);
        int length = request.length();
        String command = (12 < length) ? request.substring(9, length - 3) : "";
        String why = null;
        if (12 > length || '#' != request.charAt(0) || '\r' != request.charAt(length - 1)) {
            why = "not a request";
        } else if (!request.substring(length - 3, length - 1).equals(sum(request.substring(0, length - 3)))) {
            why = "bad sum";
        } else if (!request.substring(1, 4).equals(String.format("%03d", addr))) {
            why = "for address " + request.substring(1, 4);
        } else if (!request.substring(4, 9).equals(get("password", ""))) {
            why = "wrong password";
        }
        String value = null;
        if ("=M".equals(command)) {
            value = String.format("%04d", Long.parseLong(get("power", "0")));
        } else if (1 == command.length() && 0 <= TARIFFS.indexOf(command.charAt(0))) {
            value = String.format("%08d", Long.parseLong(get("t" + (1 + TARIFFS.indexOf(command.charAt(0))), "0")));
        } else if (null == why) {
            why = "unknown command " + command;
        }
        byte[] result = null;
        if (null != why) {
            print("ignores " + Utils.printHexBinary(_request) + ": " + why);
        } else {
            print("command " + command + " answers " + value);
            String reply = String.format("~%03d%c%s", from, command.charAt(command.length() - 1), value);
            result = (reply + sum(reply) + "\r").getBytes(StandardCharsets.ISO_8859_1);
        }
        return result;
    }

    /**
     * The low byte of the sum of the characters, as two upper-case hex digits.
     */
    private static String sum(String _text) {
        int result = 0;
        for (char ch : _text.toCharArray()) {
            result += ch;
        }
        return Utils.Byte2Hex(result);
    }
}

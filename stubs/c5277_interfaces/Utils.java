// Stand-in for the controller's plug-in API (c5277_interfaces): checksum and hex helpers.
package c5277_interfaces;

public class Utils {
    /**
     * Modbus CRC-16 (start 0xFFFF, reflected polynomial 0xA001), returned as {high byte, low byte}.
     */
    public static byte[] CRC16(byte[] _data, int _offset, int _length) {
        int crc = 0xffff;
        for (int pos = _offset; pos < _offset + _length; pos++) {
            crc ^= _data[pos] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (0 != (crc & 1)) ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        byte[] result = {(byte) (crc >> 8), (byte) crc};
        return result;
    }

    public static String Byte2Hex(int _value) {
        return String.format("%02X", _value & 0xff);
    }

    public static String Long2Hex(long _value) {
        return Long.toHexString(_value).toUpperCase();
    }

    public static String printHexBinary(byte[] _data) {
        return printHexBinary(_data, 0, _data.length);
    }

    public static String printHexBinary(byte[] _data, int _offset, int _length) {
        StringBuilder sb = new StringBuilder();
        for (int pos = _offset; pos < _offset + _length; pos++) {
            sb.append(Byte2Hex(_data[pos]));
        }
        return sb.toString();
    }

    public static byte[] parseHexBinary(String _hex) {
        if (0 != _hex.length() % 2) {
            throw new NumberFormatException("Hex text of odd length: " + _hex);
        }
        byte[] result = new byte[_hex.length() / 2];
        for (int pos = 0; pos < result.length; pos++) {
            result[pos] = (byte) Integer.parseInt(_hex.substring(pos * 2, pos * 2 + 2), 16);
        }
        return result;
    }
}

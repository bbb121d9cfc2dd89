// Stand-in for a SIM868 GSM/GNSS modem on a serial line: AT commands for echo, GNSS power and the GNSS fix.
package host;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * Keys echo (1), pwr (GNSS power, 0), gnss=0 for a modem without GNSS (its +CGNS commands answer ERROR), and
 * the fix: lat, lon, alt, spd, crs, sat (a field left out is empty in +CGNSINF).
 */
public class Sim868Device extends Device {
    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        String command = new String(_request, StandardCharsets.US_ASCII).trim();
        String echo = "0".equals(get("echo", "1")) ? "" : command + "\r";
        String reply = reply(command, !"0".equals(get("gnss", "1")));
        print(command + " -> " + reply.trim().replaceAll("\\s+", " "));
        return (echo + reply).getBytes(StandardCharsets.US_ASCII);
    }

    private String reply(String _command, boolean _gnss) {
        String line = "";
        if (_command.matches("ATE[01]")) {
            settings.put("echo", _command.substring(3));
        } else if (_gnss && "AT+CGNSPWR?".equals(_command)) {
            line = "+CGNSPWR: " + get("pwr", "0");
        } else if (_gnss && _command.matches("AT\\+CGNSPWR=[01]")) {
            settings.put("pwr", _command.substring(11));
        } else if (_gnss && "AT+CGNSINF".equals(_command)) {
            line = "+CGNSINF: " + info();
        } else if (!"AT".equals(_command)) {
            return "\r\nERROR\r\n";
        }
        return (line.isEmpty() ? "" : "\r\n" + line + "\r\n") + "\r\nOK\r\n";
    }

    /**
     * The 21 fields of +CGNSINF: run status, fix status, UTC time, latitude, longitude, altitude, speed, course,
     * fix mode, …, satellites in view and used at 14 and 15.
     */
    private String info() {
        String[] fields = new String[21];
        Arrays.fill(fields, "");
        fields[0] = get("pwr", "0");
        if ("1".equals(fields[0])) {
            fields[1] = (settings.containsKey("lat") && settings.containsKey("lon")) ? "1" : "0";
            fields[2] = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSS").withZone(ZoneOffset.UTC).format(Instant.now());
            String[] keys = {"lat", "lon", "alt", "spd", "crs"};
            for (int i = 0; i < keys.length; i++) {
                fields[3 + i] = get(keys[i], "");
            }
            fields[8] = "1";
            fields[14] = fields[15] = get("sat", "");
        }
        return String.join(",", fields);
    }
}

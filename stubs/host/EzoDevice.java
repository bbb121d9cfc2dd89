// Stand-in for an Atlas Scientific EZO board on I2C: answers R and T,? from its reading and temperature, keeps T,… and Cal,… .
package host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Keys: reading (the text R answers), temp (the compensation temperature, 25.0 by default), code (the
 * response code R answers with, 1 by default; another code comes without text). A reply is the code byte,
 * the text and a NUL. Sleep gets no reply; the next command wakes the board. An unknown command gets code 2.
 */
public class EzoDevice extends Device {
    private String temperature;
    private String calibration = "none";
    private boolean asleep;

    @Override
    public void setup(HashMap<String, String> _settings, PrintStream _out) throws Exception {
        super.setup(_settings, _out);
        temperature = get("temp", "25.0");
    }

    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        String command = new String(_request, StandardCharsets.US_ASCII);
        if (asleep) {
            asleep = false;
            print("wakes");
        }
        byte[] result = null;
        if ("Sleep".equals(command)) {
            asleep = true;
            print("Sleep: sleeps");
        } else {
            int code = 1;
            String text = "";
            if ("R".equals(command)) {
                code = getInt("code", 1);
                text = (1 == code) ? get("reading", "") : "";
            } else if ("T,?".equals(command)) {
                text = "?T," + temperature;
            } else if (command.startsWith("T,")) {
                temperature = command.substring(2);
            } else if (command.matches("Cal(,.*)?")) {
                calibration = command.equals("Cal,clear") ? "none" : command;
            } else {
                code = 2;
            }
            print(command + " -> " + code + " " + text + " (temperature " + temperature + ", calibration " + calibration + ")");
            byte[] body = text.getBytes(StandardCharsets.US_ASCII);
            result = new byte[body.length + 2];
            result[0] = (byte) code;
            System.arraycopy(body, 0, result, 1, body.length);
        }
        return result;
    }
}

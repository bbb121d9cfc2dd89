// Stand-in for the Android GPS phone app that x0001x0025_5277_android_gps polls: answers the position and battery level it holds.
package host;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Keys lat, lon, alt, sat, crs, spd, bat: the app answers those it holds, as a JSON object, or with format=text
 * as plain key=value pairs. It keeps the period (minutes) each request gives.
 */
public class GpsappDevice extends Device {
    private static final String[] KEYS = {"lat", "lon", "alt", "sat", "crs", "spd", "bat"};

    @Override
    public byte[] answer(StubInterface _iface, byte[] _request) {
        settings.put("period", String.valueOf(new JSONObject(new String(_request, StandardCharsets.UTF_8)).getInt("period")));
        JSONObject json = new JSONObject();
        StringBuilder text = new StringBuilder();
        for (String key : KEYS) {
            if (settings.containsKey(key)) {
                json.put(key, JSONObject.stringToValue(settings.get(key)));
                text.append(key).append('=').append(settings.get(key)).append(' ');
            }
        }
        String result = "text".equals(get("format", "json")) ? text.toString().trim() : json.toString();
        print("period " + settings.get("period") + " min, answers " + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }
}

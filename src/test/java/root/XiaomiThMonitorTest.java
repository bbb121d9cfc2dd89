/*
 * Feeds BLE advertisements to the monitor driver as host events, each a service UUID followed by a
 * hex payload. The tests check which events reach the driver and what it stores.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XiaomiThMonitorTest {
    /**
     * Service UUID that the host routes to this driver; the trailing space separates it from the
     * payload.
     */
    private static final String MI = "0000fe95-0000-1000-8000-00805f9b34fb ";
    /**
     * Fixed header placed ahead of the value bytes; the rejection test alters it.
     */
    private static final String HEAD = "5020AA01011122334455660D1004";

    @Test
    void anAdvertisementGivesSignedTemperatureAndHumidity() throws Exception {
        // Values are little-endian signed tenths: 0E01 is 270, giving 27.0, and CEFF is -50,
        // giving -5.0.
        String out = HostRun.run("device ble", "driver x000ex0003_xiaomi_th_monitor", "init",
                "event " + MI + HEAD + "0E010502", "event " + MI + HEAD + "CEFF5E01");
        assertTrue(out.contains("\nOK\n  ch0 TEMPERATURE = 27.0\n  ch0 RELATIVE_HUMIDITY = 51.7\n"), out);
        assertTrue(out.endsWith("\nOK\n  ch0 TEMPERATURE = -5.0\n  ch0 RELATIVE_HUMIDITY = 35.0\n"), out);
    }

    @Test
    void onlyTheMiServiceUuidReachesTheDriver() throws Exception {
        // Of the three UUID forms, only the short fe95 one passes. The other service and the
        // longer prefixed form never reach the driver.
        String out = HostRun.run("device ble", "driver x000ex0003_xiaomi_th_monitor", "init",
                "event fe95-0000-1000-8000-00805f9b34fb " + HEAD + "0E010502",
                "event 0000181a-0000-1000-8000-00805f9b34fb " + HEAD + "0E010502",
                "event 1234fe95-0000-1000-8000-00805f9b34fb " + HEAD + "0E010502");
        // Exactly one event is handed to the driver.
        assertEquals(1, out.split("event to ", -1).length - 1, out);
        assertTrue(out.contains("> event fe95-0000-1000-8000-00805f9b34fb " + HEAD + "0E010502\n  device: advertisement"
                + " fe95-0000-1000-8000-00805f9b34fb " + HEAD + "0E010502\nevent to"), out);
    }

    @Test
    void aPayloadOfAnotherShapeIsSenseless() throws Exception {
        // A header with different bytes and a value cut to three bytes both end in SENSELESS.
        String out = HostRun.run("device ble", "driver x000ex0003_xiaomi_th_monitor", "init",
                "event " + MI + "5020AA01011122334455660A10010E010502", "event " + MI + HEAD + "0E0105");
        assertTrue(out.endsWith("0E010502\nevent to x000ex0003_xiaomi_th_monitor 0.1.0\nSENSELESS\n"
                + "> event " + MI + HEAD + "0E0105\n  device: advertisement " + MI + HEAD + "0E0105\n"
                + "event to x000ex0003_xiaomi_th_monitor 0.1.0\nSENSELESS\n"), out);
    }
}

/*
 * Runs the Android GPS driver through HostRun.run against an app whose answer is given as
 * key=value pairs, and checks the printed log for the period sent to the device and the values
 * stored on channel 0.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AndroidGpsTest {
    private static final String DRIVER = "driver x0001x0025_5277_android_gps";

    @Test
    void inquireSendsThePeriodInMinutesAndStoresTheAppsAnswer() throws Exception {
        // The period 300000 reaches the device as 5 min (300000 / 60000). The stored lines come in
        // a fixed order, latitude through battery, which differs from the order of the pairs
        // given.
        String out = HostRun.run("device gpsapp lat=55.751244 lon=37.618423 alt=152 sat=9 crs=270 spd=14 bat=83", DRIVER, "init",
                "period 300000", "inquire");
        assertTrue(out.contains("device: period 5 min"), out);
        assertTrue(out.contains("\nOK\n  ch0 LATITUDE = 55.751244\n  ch0 LONGITUDE = 37.618423\n  ch0 ALTITUDE = 152\n"
                + "  ch0 SPEED = 14\n  ch0 COURSE = 270\n  ch0 SATELLITES_IN_USED = 9\n  ch0 BATTERY_LEVEL = 83\n"), out);
    }

    @Test
    void keysTheAppLeavesOutAreNotStoredAndAnAnswerThatIsNotJsonFails() throws Exception {
        String out = HostRun.run("device gpsapp lat=59.9386 bat=40", DRIVER, "init", "inquire");
        assertTrue(out.endsWith("\nOK\n  ch0 LATITUDE = 59.9386\n  ch0 BATTERY_LEVEL = 40\n"), out);
        // With format=text the app's answer is not JSON, so the inquire ends in FAULT and no value
        // is stored.
        out = HostRun.run("device gpsapp format=text lat=59.9386 bat=40", DRIVER, "init", "inquire");
        assertTrue(out.endsWith("\nFAULT\n"), out);
        assertFalse(out.contains("LATITUDE"), out);
    }
}

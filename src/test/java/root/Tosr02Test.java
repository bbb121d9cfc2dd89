/*
 * Checks the relay board driver, and the carrier driver that hosts it, against an emulated board
 * given its relay state and a raw temperature.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Tosr02Test {
    @Test
    void tosr02ReportsAndSetsItsTwoRelaysAndASignedTemperature() throws Exception {
        String out = HostRun.run("device tosr02 relays=2 temp=-8", "driver x000dx0001_tinysine_tosr02", "init", "inquire",
                "exec TURN_ON 1", "exec SWITCH 2", "exec TURN_OFF 1", "exec SWITCH 1", "inquire", "exec TURN_ON 3");
        // Raw temperature -8 is stored as -0.5, and in the next test 400 is stored as 25.0, one
        // sixteenth of the raw value.
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = -0.5\n  ch1 CNTR_PORT = false\n  ch2 CNTR_PORT = true\n"), out);
        // SWITCH first reads the relays and the temperature, then sends the code that turns relay
        // 2 off.
        assertTrue(out.contains("> exec SWITCH 2\n  device: code 5B: relays 11\n  device: code 61: temperature -8\n  device: code 70: relays 1\nOK\n"), out);
        assertTrue(out.contains("code 6F: relays 0\nOK\n> exec SWITCH 1\n  device: code 5B: relays 0\n  device: code 61: temperature -8\n"
                + "  device: code 65: relays 1\nOK\n"), out);
        assertTrue(out.endsWith("  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = false\n> exec TURN_ON 3\nUNSUPPORTED\n"), out);
    }

    @Test
    void wifiBeeCarriesTheRelayDriverThroughItsSlot() throws Exception {
        // The carrier is initialised first, then child loads the relay driver behind it and init
        // runs again.
        String out = HostRun.run("device tosr02 relays=1 temp=400", "driver x000dx0101_tinysine_wifibee", "init",
                "child x000dx0001_tinysine_tosr02", "init", "exec TURN_ON 2", "inquire");
        // With relay 1 already on, turning on relay 2 leaves both set.
        assertTrue(out.contains("behind x000dx0101_tinysine_wifibee 0.1.1\n> init\nOK\n> exec TURN_ON 2\n  device: code 66: relays 11\nOK\n"), out);
        assertTrue(out.endsWith("OK\n  ch0 TEMPERATURE = 25.0\n  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = true\n"), out);
    }
}

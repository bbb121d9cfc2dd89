/*
 * Runs each 5277 sensor driver through HostRun against a simulated bus5277 device and checks the
 * printed transcript. The transcript holds the measures printed after inquire or event, the
 * COMMAND line the device logs for an accepted exec, UNSUPPORTED for refused ones, and the
 * SETTINGS_WRITE and read-back of offsets. The helper run prepends the device, driver and init
 * lines, so every scenario starts from an initialised driver. Each assertion passes the whole
 * output as its message, so a failure shows the transcript.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The 5277 sensors (IR module, DHT11, CO2, DS18B20 x2, x3, x4, resetter) against the bus5277 stand-in.
 */
class Bus5277SensorsTest {
    /**
     * Builds the script HostRun expects: the device line, then the driver line, then a bare init,
     * then the caller's commands in order, so run("BUS_ADDR=5 data=00", d, "inquire") gives four
     * lines; tests needing init parameters call HostRun.run directly.
     */
    static String run(String _device, String _driver, String... _commands) throws Exception {
        String[] lines = new String[_commands.length + 3];
        lines[0] = "device bus5277 " + _device;
        lines[1] = "driver " + _driver;
        lines[2] = "init";
        // The first three slots are taken, so the commands are copied from index 3 on; an empty
        // command list still gives a three-line script.
        System.arraycopy(_commands, 0, lines, 3, _commands.length);
        return HostRun.run(lines);
    }

    /**
     * Seconds from now to the EVENT_TIMESTAMP printed.
     */
    static long age(String _out) {
        // Only the first EVENT_TIMESTAMP in the output counts, and the test fails with the
        // transcript as message if none is printed.
        Matcher m = Pattern.compile("EVENT_TIMESTAMP = (\\d+)").matcher(_out);
        assertTrue(m.find(), _out);
        // Compares epoch seconds, so a printed 1700000000 read when the clock shows 1700000005000
        // ms gives 5; a timestamp in the future gives a negative age.
        return System.currentTimeMillis() / 1000 - Long.parseLong(m.group(1));
    }

    @Test
    void irModuleReportsItsPacketAndWhenItCame() throws Exception {
        // With uptime=10000 the packet's timestamp must lie 4 to 6 seconds in the past.
        String out = run("BUS_ADDR=5 uptime=10000 data=0300000009C4A1B2C30000000000", "x0001x0017_5277_irmodule", "inquire");
        assertTrue(out.contains("OK\n  ch0 DATAPACKET = A1B2C3\n"), out);
        long age = age(out);
        assertTrue(4 <= age && age <= 6, out);
        // Without uptime the read request and reply are checked byte for byte, and the output must
        // end right after OK, so no measure is printed.
        out = run("BUS_ADDR=5 data=0000000009C4A1B2C30000000000", "x0001x0017_5277_irmodule", "inquire");
        assertTrue(out.endsWith("> inquire\n  device: DATA_READ at 5: 000E -> 00000000000000000009C4A1B2C30000000000\nOK\n"), out);
    }

    @Test
    void irModuleEventGivesTheRawPacket() throws Exception {
        String out = run("BUS_ADDR=5 data=00", "x0001x0017_5277_irmodule", "event 0102030405");
        assertTrue(out.contains("OK\n  ch0 DATAPACKET = 0102030405\n"), out);
    }

    @Test
    void irModuleSendsSetValueOnChannelOne() throws Exception {
        // The contains check also fixes the order: both refusals must follow the one accepted
        // SET_VALUE on channel 1 directly.
        String out = run("BUS_ADDR=5 data=00", "x0001x0017_5277_irmodule", "exec SET_VALUE 1 hex:A1B2C3", "exec SET_VALUE 2 hex:A1", "exec TURN_ON 1");
        assertTrue(out.contains("COMMAND at 5: channel 1 SET_VALUE param A1B2C3, data 00\nOK\n> exec SET_VALUE 2 hex:A1\nUNSUPPORTED\n"
                + "> exec TURN_ON 1\nUNSUPPORTED\n"), out);
    }

    @Test
    void dht11ReadsTemperatureThenHumidity() throws Exception {
        String out = run("BUS_ADDR=7 data=17323C00", "x0001x0018_5277_dht11", "inquire");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = 23.5\n  ch0 RELATIVE_HUMIDITY = 60.0\n"), out);
    }

    @Test
    void dht11SwitchesItsOutput() throws Exception {
        // TURN_ON on channel 1 turns the last logged data byte from 00 to 01, SET_TIMER passes its
        // parameter, and channel 2 is refused last.
        String out = run("BUS_ADDR=7 sw=4 data=17323C0000", "x0001x0018_5277_dht11", "exec TURN_ON 1", "exec SET_TIMER 1 hex:0A", "exec TURN_ON 2");
        assertTrue(out.contains("COMMAND at 7: channel 1 TURN_ON, data 17323C0001\nOK\n"), out);
        assertTrue(out.contains("COMMAND at 7: channel 1 SET_TIMER param 0A"), out);
        assertTrue(out.endsWith("> exec TURN_ON 2\nUNSUPPORTED\n"), out);
    }

    @Test
    void co2ReadsAConcentrationAnd65535AsNone() throws Exception {
        // 0320 hex is 800, while FFFF yields null instead of 65535.
        assertTrue(run("BUS_ADDR=9 data=0320", "x0001x001a_5277_co2", "inquire").contains("OK\n  ch0 CONCENTRATION = 800\n"));
        assertTrue(run("BUS_ADDR=9 data=FFFF", "x0001x001a_5277_co2", "inquire").contains("OK\n  ch0 CONCENTRATION = null\n"));
    }

    @Test
    void resetterReadsItsTimeDelta() throws Exception {
        // FFFFFFF6 read as a signed 32-bit value is -10, and it is reported on channel 1, not 0.
        String out = run("BUS_ADDR=3 data=FFFFFFF6", "x0001x001c_5277_resetter", "inquire");
        assertTrue(out.contains("OK\n  ch1 TIME_DELTA = -10\n"), out);
    }

    @Test
    void resetterExecuteSendsTimeToWait() throws Exception {
        // Built by hand because init needs TIME_TO_WAIT=30; EXECUTE sends that value as its
        // parameter, 30 being 1E in hex.
        String out = HostRun.run("device bus5277 BUS_ADDR=3 data=00000000", "driver x0001x001c_5277_resetter", "init TIME_TO_WAIT=30",
                "exec EXECUTE 1", "exec TURN_ON 1");
        assertTrue(out.contains("COMMAND at 3: channel 1 EXECUTE param 1E"), out);
        assertTrue(out.endsWith("> exec TURN_ON 1\nUNSUPPORTED\n"), out);
    }

    @Test
    void ds18b20x2ReadsTwoSignedTemperatures() throws Exception {
        String out = run("BUS_ADDR=4 data=0A85FFFF", "x0001x0020_5277_ds18b20x2", "inquire");
        assertTrue(out.contains("OK\n  ch1 TEMPERATURE = -10.05\n  ch2 TEMPERATURE = null\n"), out);
    }

    @Test
    void ds18b20x3ReadsThreeSignedTemperatures() throws Exception {
        String out = run("BUS_ADDR=4 data=1932FFFF0199", "x0001x001b_5277_ds18b20x3", "inquire");
        assertTrue(out.contains("OK\n  ch1 TEMPERATURE = 25.5\n  ch2 TEMPERATURE = null\n  ch3 TEMPERATURE = -1.25\n"), out);
    }

    @Test
    void ds18b20x4ReadsFourSignedTemperatures() throws Exception {
        // The eight data bytes split into four words, one per channel in order: FFFF, 0001, 0280
        // and 001E give null, 0.01, -2.0 and 0.3.
        String out = run("BUS_ADDR=4 data=FFFF00010280001E", "x0001x0023_5277_ds18b20x4", "inquire");
        assertTrue(out.contains("OK\n  ch1 TEMPERATURE = null\n  ch2 TEMPERATURE = 0.01\n  ch3 TEMPERATURE = -2.0\n"
                + "  ch4 TEMPERATURE = 0.3\n"), out);
    }

    @Test
    void ds18b20x2StoresItsOffsets() throws Exception {
        // config, set, config: the second config reads the stored settings back; the pattern
        // printed with each offset allows an optional minus, 0 to 255 and at most two decimals.
        String out = run("BUS_ADDR=4 data=0000 settings=00000000", "x0001x0020_5277_ds18b20x2", "config", "set 1=-0.25 2=3.5", "config");
        assertTrue(out.contains("SETTINGS_WRITE at 4: 0000990332"), out);
        assertTrue(out.endsWith("Temperature offset1 = -0.25 /^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b/\n"
                + "  2 TextfieldCR Temperature offset2 = 3.5 /^-?\\b0*([0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\.\\d{1,2}){0,1}\\b/\n"), out);
    }

    @Test
    void ds18b20x3StoresItsOffsets() throws Exception {
        String out = run("BUS_ADDR=4 data=00 settings=000000000000", "x0001x001b_5277_ds18b20x3", "config", "set 1=1.15 3=-2.07", "config");
        // The read-back bytes are the written ones without the leading 00.
        assertTrue(out.contains("SETTINGS_WRITE at 4: 00010F00000287"), out);
        assertTrue(out.contains("SETTINGS_READ at 4: 0006 -> 010F00000287\nOK\n"), out);
        assertTrue(out.contains("offset3 = -2.07 /"), out);
    }

    @Test
    void ds18b20x4StoresItsOffsets() throws Exception {
        String out = run("BUS_ADDR=4 data=00 settings=0000000000000000", "x0001x0023_5277_ds18b20x4", "config", "set 2=-2 4=-0.99", "config");
        assertTrue(out.contains("SETTINGS_WRITE at 4: 0000000280000000E3"), out);
        assertTrue(out.contains("  0 TextfieldCR Address = 4 /") && out.contains("offset2 = -2.0 /") && out.contains("offset4 = -0.99 /"), out);
    }

    @Test
    void sensorsRefuseEveryCommandWithoutTraffic() throws Exception {
        for (String driver : new String[] {"x0001x001a_5277_co2", "x0001x001b_5277_ds18b20x3", "x0001x0020_5277_ds18b20x2", "x0001x0023_5277_ds18b20x4"}) {
            // Every listed driver must refuse a TURN_ON and a SET_VALUE whose parameter lacks the
            // hex: prefix, without any COMMAND reaching the bus.
            String out = run("BUS_ADDR=4 data=00", driver, "exec TURN_ON 1", "exec SET_VALUE 1 x");
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
            // occurrences: two refusals give three pieces.
            assertEquals(2, out.split("UNSUPPORTED", -1).length - 1, out);
            assertFalse(out.contains("COMMAND"), out);
        }
    }
}

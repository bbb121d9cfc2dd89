/*
 * Drives each driver constant below through a host script on an I2C device and checks the printed
 * exchange. The run helper starts every script with a device at bus address 99, the chosen driver
 * and an init, so each test's own lines begin on an initialised board. The device line can also
 * carry reading, temperature and response code settings. Expected output is matched by substring
 * or suffix, so the order of device lines, result words and stored channel values is part of each
 * check. The last test parses raw replies with EZOPacket directly, without the host.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_interfaces.Packet;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.p5277.cip.atlas_scientific.ezo.EZOPacket;
import ru.p5277.cip.atlas_scientific.ezo.enums.EResponse;

class EzoTest {
    /**
     * Driver names as the host script takes them; the ending of each name decides whether the
     * board is expected to print the sleep line after init.
     */
    private static final String PH = "x000bx0001_atlasscientific_ezoph";
    private static final String EC = "x000bx0002_atlasscientific_ezoec";
    private static final String DO = "x000bx0003_atlasscientific_ezodo";
    private static final String ORP = "x000bx0004_atlasscientific_ezoorp";
    private static final String CO2 = "x000bx0005_atlasscientific_ezoco2";
    private static final String HUM = "x000bx0007_atlasscientific_ezohum";
    private static final String FLOW = "x000bx0008_atlasscientific_ezoflow";
    /**
     * Line the emulated device prints when a driver sends it the sleep command; expectations
     * include it only for drivers that sleep.
     */
    private static final String SLEPT = "  device: Sleep: sleeps\n";

    /**
     * Builds the script as a device line with any extra settings from _device, the driver line and
     * init, then copies _lines after those three and returns the host's whole output.
     */
    private static String run(String _driver, String _device, String... _lines) throws Exception {
        String[] lines = new String[_lines.length + 3];
        lines[0] = "device ezo iface=I2C BUS_ADDR=99 " + _device;
        lines[1] = "driver " + _driver;
        lines[2] = "init";
        System.arraycopy(_lines, 0, lines, 3, _lines.length);
        return HostRun.run(lines);
    }

    @Test
    void initTakesI2cAddresses0To127AndPutsTheBoardsThatSleepToSleep() throws Exception {
        for (String driver : new String[] {PH, EC, DO, ORP, CO2, HUM, FLOW}) {
            // Adds four more device and init pairs: address 0, no interface, address 200 and no
            // address at all. Each init's result is read from the text between its prompt and the
            // next command.
            String out = run(driver, "", "device ezo iface=I2C BUS_ADDR=0", "init", "device ezo BUS_ADDR=99", "init",
                    "device ezo iface=I2C BUS_ADDR=200", "init", "device ezo iface=I2C", "init");
            // Only drivers whose names end in ph, ec, do or orp print the sleep line after a
            // successful init.
            String sleep = driver.matches(".*(ph|ec|do|orp)$") ? SLEPT : "";
            assertTrue(out.contains("> init\n" + sleep + "OK\n> device ezo iface=I2C BUS_ADDR=0\n"), out);
            assertTrue(out.contains("> init\n" + sleep + "OK\n> device ezo BUS_ADDR=99\n"), out);
            // A device without iface is UNSUPPORTED, and address 200 is echoed by the host and
            // then rejected as INVALID_DATA.
            assertTrue(out.contains("> init\nUNSUPPORTED\n> device ezo iface=I2C BUS_ADDR=200\n"
                    + "device ezo on I2C {1=200}\n> init\nINVALID_DATA\n"), out);
            // With no BUS_ADDR the address is parsed from null, so init reports the
            // NumberFormatException and then FAULT.
            assertTrue(out.endsWith("NumberFormatException: Cannot parse null string\nFAULT\n"), out);
        }
    }

    @Test
    void inquireStoresEachBoardsReadingAndTemperatureThenSleepsWhereTheDriverSaysSo() throws Exception {
        // Each row holds the driver, the reading the device returns, the sleep line expected and
        // the channel values stored after OK. EC's four comma fields fill four channels.
        String[][] cases = {
            {PH, "7.01", SLEPT, "  ch0 TEMPERATURE = 19.5\n  ch0 POTENTIAL_OF_HYDROGEN = 7.01\n"},
            {EC, "12880,6440,7.37,1.005", SLEPT, "  ch0 TEMPERATURE = 19.5\n  ch0 CONDUCTIVITY = 12880.0\n"
                    + "  ch0 CONCENTRATION = 6440.0\n  ch0 SALINITY = 7.37\n  ch0 SPECIFIC_GRAVITY = 1.005\n"},
            {DO, "8.42", SLEPT, "  ch0 TEMPERATURE = 19.5\n  ch0 DISOLVED_OXYGEN = 8.42\n"},
            {ORP, "-225.4", SLEPT, "  ch0 OXIDATION_REDUCTION_POTENTIAL = -225.4\n"},
            {CO2, "412", "", "  ch0 CONCENTRATION = 412.0\n"},
            {HUM, "48.3", SLEPT, "  ch0 RELATIVE_HUMIDITY = 48.3\n"},
            {FLOW, "1.25", "", "  ch0 FLOW_RATE = 1.25\n"},
        };
        for (String[] c : cases) {
            String out = run(c[0], "temp=19.5 reading=" + c[1], "inquire");
            String read = "  device: R -> 1 " + c[1] + " (temperature 19.5, calibration none)\n";
            // The temperature query is expected only for boards that store a TEMPERATURE value, so
            // ORP, CO2, HUM and FLOW skip it.
            String temperature = c[3].contains("TEMPERATURE") ? "  device: T,? -> 1 ?T,19.5 (temperature 19.5, calibration none)\n" : "";
            // Order matters: read, then temperature query, then sleep, then OK, then the stored
            // values.
            assertTrue(out.endsWith(read + temperature + c[2] + "OK\n" + c[3]), out);
        }
    }

    @Test
    void aWarmingCo2BoardIsBusyAndAReadingThatIsNoNumberIsAFault() throws Exception {
        // With no temp setting the device reports 25.0. A CO2 reply of *warm ends in BUSY with no
        // sleep line.
        assertTrue(run(CO2, "reading=*warm", "inquire").endsWith("*warm (temperature 25.0, calibration none)\nBUSY\n"));
        // HUM sleeps before reporting FAULT for a reading that is not a number. FLOW, which does
        // not sleep, ends right after the parse message.
        assertTrue(run(HUM, "reading=4x", "inquire").endsWith(SLEPT + "FAULT\n"));
        assertTrue(run(FLOW, "reading=--", "inquire").endsWith("For input string: \"--\"\nFAULT\n"));
        String out = run(EC, "reading=1413,706,0.69", "inquire");
        // Three fields where EC reads four raise an index error, yet the three parsed values are
        // still stored after FAULT.
        assertTrue(out.endsWith("out of bounds for length 3\n" + SLEPT + "FAULT\n  ch0 CONDUCTIVITY = 1413.0\n"
                + "  ch0 CONCENTRATION = 706.0\n  ch0 SALINITY = 0.69\n"), out);
    }

    @Test
    void setValueOnChannelOneSendsTheCompensationTemperature() throws Exception {
        for (String driver : new String[] {PH, EC, DO}) {
            // Only SET_VALUE on channel 1 is accepted. The reply body after the code is empty, and
            // the temperature the device shows becomes 25.5.
            String out = run(driver, "", "exec SET_VALUE 1 25.5", "exec SET_VALUE 2 25.5", "exec TURN_ON 1");
            assertTrue(out.contains("  device: T,25.5 -> 1  (temperature 25.5, calibration none)\n" + SLEPT + "OK\n"
                    + "> exec SET_VALUE 2 25.5\nUNSUPPORTED\n> exec TURN_ON 1\nUNSUPPORTED\n"), out);
        }
        // ORP takes no compensation temperature, so the same command is UNSUPPORTED.
        assertTrue(run(ORP, "", "exec SET_VALUE 1 25.5").endsWith("> exec SET_VALUE 1 25.5\nUNSUPPORTED\n"));
    }

    @Test
    void configListsTheCalibrationActionsAndSetSendsTheChosenOne() throws Exception {
        // set 1=5 2=4.00 picks action 5 with value 4.00 and sends Cal,low,4.00. set 1=2 needs no
        // value and sends Cal,clear.
        String out = run(PH, "", "config", "set 1=5 2=4.00", "set 1=2");
        // config prints field 1 as a choice list with a null default, and field 2 as a text field
        // guarded by a decimal-number pattern.
        assertTrue(out.contains("1 ChoiceboxCR Calibration action = null {2=Clear calibration, 5=Low point, 6=Mid point, 7=High point}\n"
                + "  2 TextfieldCR Calibration value =  /^((\\d*[\\.])?\\d+)$/\n"), out);
        assertTrue(out.contains("device: Cal,low,4.00 -> 1 "), out);
        assertTrue(out.endsWith("device: Cal,clear -> 1  (temperature 25.0, calibration none)\n" + SLEPT + "OK\n"), out);
        // Action 3 sends Cal,dry with no value, while action 4 with 1413 sends Cal,1413.
        out = run(EC, "", "config", "set 1=3", "set 1=4 2=1413");
        assertTrue(out.contains("{2=Clear calibration, 3=Dry calibration, 4=Single point, 5=Low point, 7=High point}"), out);
        assertTrue(out.contains("device: Cal,dry -> 1 ") && out.contains("device: Cal,1413 -> 1 "), out);
        // Action 8 sends a bare Cal and action 9 sends Cal,0; neither takes field 2.
        out = run(DO, "", "config", "set 1=8", "set 1=9");
        assertTrue(out.contains("{2=Clear calibration, 8=Atmospheric oxygen, 9=Zero dissolved oxygen}"), out);
        assertTrue(out.contains("device: Cal -> 1 ") && out.contains("device: Cal,0 -> 1 "), out);
        out = run(CO2, "", "config", "set 1=1 2=400");
        assertTrue(out.contains("{1=Calibrate to the value, 2=Clear calibration}"), out);
        // After Cal,400 the device reports calibration Cal,400, and the sleep line follows here
        // even for CO2.
        assertTrue(out.endsWith("device: Cal,400 -> 1  (temperature 25.0, calibration Cal,400)\n" + SLEPT + "OK\n"), out);
    }

    @Test
    void aCalibrationValueOutsideThePatternSendsNothing() throws Exception {
        // Each driver is paired with an action that needs a value.
        String[][] cases = {{PH, "5"}, {EC, "7"}, {ORP, "1"}, {CO2, "1"}, {FLOW, "1"}};
        for (String[] c : cases) {
            // Three sets per driver: no value, -1, and 1. with no digit after the dot. None of
            // these matches the pattern.
            String out = run(c[0], "", "config", "set 1=" + c[1], "set 1=" + c[1] + " 2=-1", "set 1=" + c[1] + " 2=1.");
            assertFalse(out.contains("device: Cal"), out);
            // split with limit -1 keeps a trailing empty piece, so length minus one counts
            // occurrences: each of the three rejected sets must sleep and answer INVALID_DATA.
            assertEquals(3, out.split("\\n" + SLEPT + "INVALID_DATA\n", -1).length - 1, out);
        }
    }

    @Test
    void aResponseCodeOtherThanOneStoresNothing() throws Exception {
        // Codes 2, 254 and 255 each appear after the arrow with an empty body, followed by sleep
        // and INVALID_DATA, and no channel values are stored.
        for (String code : new String[] {"2", "254", "255"}) {
            String out = run(PH, "reading=7 code=" + code, "inquire");
            assertTrue(out.endsWith("  device: R -> " + code + "  (temperature 25.0, calibration none)\n" + SLEPT + "INVALID_DATA\n"), out);
        }
    }

    @Test
    void theReplyTextEndsAtTheNul() {
        // Code 1 comes first, then text; the bytes after the first 0 are not part of the body.
        byte[] reply = {1, '?', 'T', ',', '2', '1', 0, '9', '9', 0};
        EZOPacket packet = new EZOPacket(new Packet(reply));
        assertEquals(EResponse.SUCCESSFUL_REQUEST, packet.getResponse());
        assertArrayEquals("?T,21".getBytes(StandardCharsets.US_ASCII), packet.getBodyData());
        // A first byte of 254 maps to STILL_PROCESSING.
        assertEquals(EResponse.STILL_PROCESSING, new EZOPacket(new Packet(new byte[] {(byte) 254, 0})).getResponse());
    }
}

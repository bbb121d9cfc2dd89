/*
 * Drives each 5277 module driver through Bus5277SensorsTest.run with a device described by
 * key=value pairs (BUS_ADDR, data, settings and others) and a list of console commands. Each test
 * then checks the printed log: the frames the device reports, each command's result word, and the
 * channel values listed after OK. Reads go through inquire and event, writes through exec, and
 * stored settings through config and set, whose written bytes are compared as hex.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static root.Bus5277SensorsTest.age;
import static root.Bus5277SensorsTest.run;

import org.junit.jupiter.api.Test;

/**
 * The 5277 modules (room module, dimmer and solid relay, security module, LCD, solid relay x8) against the bus5277 stand-in.
 */
class Bus5277ModulesTest {
    /**
     * Each name is passed as the driver argument of run.
     */
    private static final String ROOM = "x0001x001d_5277_room_module";
    private static final String DIMMER = "x0001x001e_5277_dimmer_n_solidrelayx1";
    private static final String SECURITY = "x0001x001f_5277_security_module";
    private static final String LCD = "x0001x0022_5277_lcd_wh1602";
    private static final String RELAYX8 = "x0001x0024_5277_solidrelayx8";

    @Test
    void roomModuleReadsItsSensorsDimmerDoorAlarmAndIrData() throws Exception {
        // 01 85 reads as -1.05: whole part 1, hundredths 5, and bit 7 of 0x85 the sign, as in
        // DBusFunctTriggersResp.getSdnf. FFFF gives a null humidity, and A1B2C3 comes back as
        // DATAPACKET.
        String out = run("BUS_ADDR=11 uptime=20000 data=0185FFFF0001FF030000003A98A1B2C3FFFFFFFFFF", ROOM, "inquire");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = -1.05\n  ch0 RELATIVE_HUMIDITY = null\n  ch0 BRIGHT = 0\n  ch0 DATAPACKET = A1B2C3\n"), out);
        assertTrue(out.endsWith("  ch0 DATA_PORT = true\n  ch1 CNTR_PORT = false\n"), out);
        // Uptime 20000 and 00003A98 (15000) in the data differ by 5000, which fits the expected
        // age of 4 to 6.
        long age = age(out);
        assertTrue(4 <= age && age <= 6, out);
        // On this device 16 0A gives 22.1, 2D 00 gives 45.0 and 0x32 gives BRIGHT 50. No
        // DATAPACKET line is expected, and a ch3 CNTR_PORT line is.
        out = run("BUS_ADDR=11 data=160A2D00320000000000000000FFFFFFFFFFFFFFFF", ROOM, "inquire");
        assertTrue(out.endsWith("OK\n  ch0 TEMPERATURE = 22.1\n  ch0 RELATIVE_HUMIDITY = 45.0\n  ch0 BRIGHT = 50\n  ch0 DATA_PORT = false\n"
                + "  ch1 CNTR_PORT = true\n  ch3 CNTR_PORT = false\n"), out);
    }

    @Test
    void roomModuleEventGivesTheIrDataAndItsTime() throws Exception {
        // The event body 0A0B0C is stored as DATAPACKET, and its age must be at most 1.
        String out = run("BUS_ADDR=11 data=00", ROOM, "event 0A0B0C");
        assertTrue(out.contains("OK\n  ch0 DATAPACKET = 0A0B0C\n"), out);
        assertTrue(1 >= age(out), out);
    }

    @Test
    void roomModuleTakesPowerHexTextAndEnableOnItsThreeChannels() throws Exception {
        // Accepted commands appear as COMMAND frames at address 11 with their channel, command and
        // hex param. SET_VALUE with text that is not hex gives INVALID_DATA, channel 3 takes
        // DISABLE but not SET_POWER, and channel 4 lies outside the three channels.
        String out = run("BUS_ADDR=11 sw=4 data=160A2D00000100030000003A98A1B2C3FFFFFFFFFF", ROOM, "exec TURN_ON 1", "inquire",
                "exec SET_POWER 1 hex:32", "exec SET_VALUE 2 A1B2C3", "exec SET_VALUE 2 XYZ", "exec DISABLE 3", "exec SET_POWER 3 hex:10", "exec ENABLE 4");
        assertTrue(out.contains("  ch0 BRIGHT = 1\n") && out.contains("  ch1 CNTR_PORT = true\n"), out);
        assertTrue(out.contains("COMMAND at 11: channel 1 SET_POWER param 32,") && out.contains("COMMAND at 11: channel 2 SET_VALUE param A1B2C3,"), out);
        assertTrue(out.contains("> exec SET_VALUE 2 XYZ\nINVALID_DATA\n"), out);
        // The DISABLE frame also logs the device's data, whose fifth byte is now 01 where the run
        // began with 00.
        assertTrue(out.endsWith("channel 3 DISABLE, data 160A2D00010100030000003A98A1B2C3FFFFFFFFFF\nOK\n"
                + "> exec SET_POWER 3 hex:10\nUNSUPPORTED\n> exec ENABLE 4\nUNSUPPORTED\n"), out);
    }

    @Test
    void dimmerReadsBothChannelsAndTheExtensionPort() throws Exception {
        // 0x40 gives BRIGHT 64.
        String out = run("BUS_ADDR=12 data=40020101", DIMMER, "inquire");
        assertTrue(out.contains("OK\n  ch0 BRIGHT = 64\n  ch0 DATA_PORT = true\n  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = true\n"), out);
        // On this device the value 01 85 gives -1.05 as TEMPERATURE.
        out = run("BUS_ADDR=12 data=0001040185", DIMMER, "inquire");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = -1.05\n  ch0 BRIGHT = 0\n  ch1 CNTR_PORT = false\n  ch2 CNTR_PORT = false\n"), out);
    }

    @Test
    void dimmerEventNamesItsMeasureByEventId() throws Exception {
        // The second event's value bytes 19 85 read as -25.05 (25, 5 hundredths, sign bit set).
        // They are stored as DATA_PORT, so the stored name follows the event's id byte, not the
        // form of the value.
        String out = run("BUS_ADDR=12 data=00", DIMMER, "event 010201", "event 04011985");
        assertTrue(out.contains("OK\n  ch0 CNTR_PORT = true\n"), out);
        assertTrue(out.contains("OK\n  ch0 DATA_PORT = -25.05\n"), out);
    }

    @Test
    void dimmerSwitchesTheRelayButRefusesItPowerLevels() throws Exception {
        // Only channel 1 takes a power level. Channel 2 refuses SET_POWER and INC_POWER, and
        // channel 3 is unsupported.
        String out = run("BUS_ADDR=12 sw=1 data=40000100", DIMMER, "exec TURN_ON 2", "exec SET_POWER 1 hex:50", "exec SET_POWER 2 hex:50",
                "exec INC_POWER 2", "exec SWITCH 3", "inquire");
        assertTrue(out.contains("COMMAND at 12: channel 1 SET_POWER param 50,"), out);
        assertTrue(out.contains("> exec SET_POWER 2 hex:50\nUNSUPPORTED\n> exec INC_POWER 2\nUNSUPPORTED\n> exec SWITCH 3\nUNSUPPORTED\n"), out);
        assertTrue(out.endsWith("  ch2 CNTR_PORT = true\n"), out);
    }

    @Test
    void dimmerStoresItsSettings() throws Exception {
        // The written bytes are 00, then the settings with ids 1, 3, 4 and 5 replaced by 01, 02,
        // 02 and 64 (100). Id 2's 01 and the last byte 14 are kept.
        String out = run("BUS_ADDR=12 data=00 settings=000101030A14", DIMMER, "config", "set 1=1 3=2 4=2 5=100", "config");
        assertTrue(out.contains("SETTINGS_WRITE at 12: 00010102026414"), out);
        assertTrue(out.contains("  3 ChoiceboxCR Start mode = 2 {") && out.contains("  4 ChoiceboxCR Extension port mode = 2 {")
                && out.contains("  5 TextfieldCR Power on, % (channel 1) = 100 /"), out);
    }

    @Test
    void securityAlarmLatchesWhenTheDoorOpensArmedAndClearsOnDisarm() throws Exception {
        // The DATA_READ reply starts with 000001F4, the uptime 500, which then shows as
        // LOCK_TIMESTAMP. With data 0101, event 0001 turns IS_ALARM true, and event 0100 turns it
        // false again.
        String out = run("BUS_ADDR=14 uptime=500 data=0101", SECURITY, "inquire", "event 0001", "inquire", "event 0100");
        assertTrue(out.contains("> inquire\n  device: DATA_READ at 14: 0002 -> 00000001F40101\nOK\n  ch0 IS_ALARM = false\n"
                + "  ch1 UNLOCK_TIMESTAMP = null\n  ch1 DATA_PORT = true\n  ch1 CNTR_PORT = true\n  ch2 LOCK_TIMESTAMP = 500\n"), out);
        assertTrue(out.contains("OK\n  ch0 IS_ALARM = true\n"), out);
        assertTrue(out.contains("  ch1 DATA_PORT = true\n  ch1 CNTR_PORT = true\n  ch2 LOCK_TIMESTAMP = 500\n  ch2 UNLOCK_TIMESTAMP = null\n"
                + "  ch2 DATA_PORT = true\n"), out);
        assertTrue(out.contains("> event 0100\n  device: sends EVENT 0100\nevent to x0001x001f_5277_security_module 0.3\nOK\n  ch0 IS_ALARM = false\n"), out);
    }

    @Test
    void securityArmsOnChannelOneAndDisableClearsTheAlarm() throws Exception {
        // ENABLE and DISABLE on channel 1 set the device's data to 0101 and 0100. After DISABLE
        // the alarm raised by event 0001 reads false. With no uptime given, the read's reply
        // begins 00000000.
        String out = run("BUS_ADDR=14 sw=1 data=0100", SECURITY, "exec ENABLE 1", "event 0001", "exec DISABLE 1", "inquire",
                "exec ENABLE 2", "exec TURN_ON 1");
        assertTrue(out.contains("channel 1 ENABLE, data 0101\nOK\n") && out.contains("OK\n  ch0 IS_ALARM = true\n"), out);
        assertTrue(out.contains("channel 1 DISABLE, data 0100\nOK\n> inquire\n  device: DATA_READ at 14: 0002 -> 00000000000100\nOK\n"
                + "  ch0 IS_ALARM = false\n"), out);
        assertTrue(out.endsWith("> exec ENABLE 2\nUNSUPPORTED\n> exec TURN_ON 1\nUNSUPPORTED\n"), out);
    }

    @Test
    void securityStoresItsKeyAndShowsTheLastOne() throws Exception {
        // The key is written after a 00 byte. Id 1 shows the data's bytes A1 to A6 as the last key
        // and is read-only; id 2 shows the new key with its 12-hex-digit pattern.
        String out = run("BUS_ADDR=14 data=0100A1A2A3A4A5A6 settings=112233445566", SECURITY, "config", "set 2=0A0B0C0D0E0F", "config");
        assertTrue(out.contains("SETTINGS_WRITE at 14: 000A0B0C0D0E0F"), out);
        assertTrue(out.endsWith("  1 TextfieldCR Last key id = A1A2A3A4A5A6 (read-only) //\n  2 TextfieldCR Key id = 0A0B0C0D0E0F /[0-9|a-f|A-F]{12}/\n"), out);
    }

    @Test
    void lcdParsesNothingAndWritesTwoLinesOfSixteen() throws Exception {
        // The text goes out as a SET_VALUE with param FFFF00, then one SET_VALUE per line, each
        // prefixed by the index 0000 or 0001. The text is split at each 0A byte, the second line
        // is cut to 16 bytes, and the third line is not sent.
        String out = run("BUS_ADDR=20 data=0000", LCD, "inquire", "exec SET_POWER 1 hex:80",
                "exec SET_VALUE 2 hex:48690A576F726C642C2061206C6F6E67207365636F6E64206C696E650A7468697264", "exec SET_VALUE 3 x");
        // The inquire gets a reply but stores no channel value, so the next prompt follows OK
        // directly.
        assertTrue(out.contains("> inquire\n  device: DATA_READ at 20: 0002 -> 00000000000000\nOK\n>"), out);
        assertTrue(out.contains("COMMAND at 20: channel 1 SET_POWER param 80,"), out);
        assertTrue(out.contains("channel 2 SET_VALUE param FFFF00, data 0000\n  device: COMMAND at 20: channel 2 SET_VALUE param 00004869,"
                + " data 0000\n  device: COMMAND at 20: channel 2 SET_VALUE param 0001576F726C642C2061206C6F6E67207365, data 0000\nOK\n"), out);
        assertTrue(out.endsWith("> exec SET_VALUE 3 x\nUNSUPPORTED\n"), out);
    }

    @Test
    void lcdStoresBrightnessAndShowTime() throws Exception {
        // Brightness 255 and show time 10 are written as FF and 0A after the 00 byte, and both
        // fields check their input against a 0 to 255 pattern.
        String out = run("BUS_ADDR=20 data=00 settings=8005", LCD, "config", "set 1=255 2=10", "config");
        assertTrue(out.contains("> set 1=255 2=10\n  device: SETTINGS_WRITE at 20: 00FF0A ->\nOK\n"), out);
        assertTrue(out.endsWith("Address = 20 /\\d/\n  1 TextfieldCR Brightness(0-255) = 255 /^([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\b/\n"
                + "  2 TextfieldCR Message show time(0-255) = 10 /^([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\b/\n"), out);
    }

    @Test
    void relayX8ReadsEightChannelsFromOneByte() throws Exception {
        // Bit n-1 of the byte is channel n: 0xA5 is 10100101, so channels 1, 3, 6 and 8 are on.
        String out = run("BUS_ADDR=30 data=A5", RELAYX8, "inquire");
        assertTrue(out.contains("OK\n  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = false\n  ch3 CNTR_PORT = true\n  ch4 CNTR_PORT = false\n"
                + "  ch5 CNTR_PORT = false\n  ch6 CNTR_PORT = true\n  ch7 CNTR_PORT = false\n  ch8 CNTR_PORT = true\n"), out);
    }

    @Test
    void relayX8SwitchesChannelsOneToEight() throws Exception {
        // Data 01 has channel 1 on. TURN_ON 8 and SWITCH 1 leave 80, as the SET_TIMER frame shows,
        // while channels 9 and 0 and SET_POWER are unsupported.
        String out = run("BUS_ADDR=30 data=01", RELAYX8, "exec TURN_ON 8", "exec SWITCH 1", "exec SET_TIMER 4 hex:3C", "exec TURN_ON 9",
                "exec TURN_ON 0", "exec SET_POWER 1 hex:10", "inquire");
        assertTrue(out.contains("channel 4 SET_TIMER param 3C, data 80\nOK\n> exec TURN_ON 9\nUNSUPPORTED\n> exec TURN_ON 0\nUNSUPPORTED\n"
                + "> exec SET_POWER 1 hex:10\nUNSUPPORTED\n"), out);
        assertTrue(out.contains("  ch1 CNTR_PORT = false\n") && out.contains("  ch8 CNTR_PORT = true\n"), out);
    }

    @Test
    void relayX8StoresItsModesUnderTheIdsItShows() throws Exception {
        // Setting ids 1 and 2 writes 02 and 00 after the 00 byte, and config then lists both under
        // the same ids with their choices.
        String out = run("BUS_ADDR=30 data=00 settings=0102", RELAYX8, "config", "set 1=2 2=0", "config");
        assertTrue(out.contains("SETTINGS_WRITE at 30: 000200"), out);
        assertTrue(out.endsWith("  1 ChoiceboxCR Control mode = 2 {0=Buttons and bus, 1=Bus only, 2=Buttons only}\n"
                + "  2 ChoiceboxCR Start mode = 0 {0=Off, 1=On, 2=Last state}\n"), out);
        assertFalse(out.contains("exception"), out);
    }
}

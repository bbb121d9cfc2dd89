/*
 * Tests the dipex drivers: the USB and I2C pnp services against a simulated dipexhost, and the
 * iomodule, dinmodulex8, doutmodulex8 and sim868 drivers against simulated dbus and tracker
 * devices. Scripts run through HostRun and are checked on the transcript. It holds the uid each
 * plug finds, the frames and trigger bytes the device logs, the config fields, and the measures
 * printed after each event. An event given as raw: reaches the device as the exact frame, while a
 * plain event is sent as a frame with address and trailing bytes added, as the "sends" lines show.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DipexTest {
    /**
     * Ready-made driver lines for the scripts; a script may switch drivers midway by including
     * another one followed by init.
     */
    private static final String USB = "driver x0002x0002_dipex_usb_pnp_service";
    private static final String I2C = "driver x0002x0003_dipex_i2c_pnp_service";
    private static final String DIN = "driver x0002x0016_dipex_dinmodulex8";
    private static final String DOUT = "driver x0002x0017_dipex_doutmodulex8";
    // device 00000000CAFE1234's DATAPORT 3 equal to 1 turns channel 1 on; 1122334455667788's CNTRPORT above 0 switches channel 6
    private static final String TRIGGERS = "00000000CAFE123401031101011122334455667788020013520000000000000000";

    @Test
    void usbPnpGivesTheUidInHex() throws Exception {
        // Found uids print as lowercase hex without leading zeros: 00000000CAFE1234 gives cafe1234
        // and 0123456789ABCDEF gives 123456789abcdef.
        String out = HostRun.run("device dipexhost uid=00000000CAFE1234", USB, "init", "plug",
                "device dipexhost uid=0123456789ABCDEF", "plug");
        assertTrue(out.contains("found: cafe1234\n"), out);
        assertTrue(out.contains("found: 123456789abcdef\n"), out);
    }

    @Test
    void i2cPnpAsksTheEepromForAZeroUid() throws Exception {
        // A non-zero uid is taken as is. A zero uid makes the driver read the EEPROM, whose six
        // bytes FCC23D000102 come back as fcc23dfffe000102 with FFFE after the first three. With
        // no EEPROM content, plug ends in an absent uid exception.
        String out = HostRun.run(I2C, "init", "device dipexhost iface=I2C uid=1122334455667788", "plug",
                "device dipexhost iface=I2C uid=0 eeprom=FCC23D000102", "plug", "device dipexhost iface=I2C uid=0", "plug");
        assertTrue(out.contains("found: 1122334455667788\n"), out);
        assertTrue(out.contains("found: fcc23dfffe000102\n"), out);
        assertTrue(out.endsWith("exception: java.lang.Exception: absent uid\n"), out);
    }

    @Test
    void uidWhoseCopiesDifferIsNoDevice() throws Exception {
        // The device reports its uid together with a copy; when the two differ both are logged and
        // nothing is found, for USB and I2C alike. The EEPROM is never read, even though the I2C
        // uid is zero.
        String out = HostRun.run(USB, "init", "device dipexhost uid=00000000CAFE1234 copy=00000000CAFE1235", "plug",
                "device dipexhost iface=I2C uid=0 copy=5 eeprom=FCC23D000102", I2C, "init", "plug");
        assertTrue(out.contains("> plug\n  device: ident: 8000000000CAFE123400000000CAFE1235\n"), out);
        assertTrue(out.contains("uid CAFE1234 copy CAFE1235\nfound: null\n"), out);
        assertTrue(out.endsWith("uid 0 copy 5\nfound: null\n"), out);
        assertFalse(out.contains("EEPROM"), out);
    }

    @Test
    void ioModuleSendsPortModesReadsPortsAndPassesCommands() throws Exception {
        // Three inits with different PORT_MODE sets for ports 5 to 8, each followed by an event
        // frame: the init data the device logs changes with the modes, and so do the measures
        // reported for channels 5 to 8.
        String out = HostRun.run("device dbus BUS_ADDR=5", "driver x0002x0011_dipex_iomodule",
                "init PORT_MODE@5=4 PORT_MODE@6=1 PORT_MODE@7=3 PORT_MODE@8=2", "event raw:950123FFFF4080",
                "init PORT_MODE@5=4 PORT_MODE@6=4 PORT_MODE@7=2 PORT_MODE@8=3", "event raw:6AFFFF042F7FFF",
                "exec TURN_ON 1", "exec SET_POWER 7 hex:80", "exec INC_POWER 7",
                "init PORT_MODE@5=4 PORT_MODE@7=3", "event raw:950123FFFF4080");
        assertTrue(out.contains("device: init data 1423\nOK\n"), out);
        assertTrue(out.contains("OK\n  ch1 DATA_PORT = true\n  ch2 DATA_PORT = false\n  ch3 CNTR_PORT = true\n  ch4 CNTR_PORT = false\n"
                + "  ch5 ADC_RAW_VALUE = 291\n  ch6 DATA_PORT = true\n  ch7 PWM_VALUE = 64\n  ch8 CNTR_PORT = true\n"), out);
        assertTrue(out.contains("device: init data 4432\nOK\n"), out);
        assertTrue(out.contains("  ch4 CNTR_PORT = true\n  ch6 ADC_RAW_VALUE = 1071\n  ch7 CNTR_PORT = true\n  ch8 PWM_VALUE = 255\n> exec"), out);
        assertTrue(out.contains("command TURN_ON channel 1, outputs 01\nOK\n"), out);
        // SET_POWER on channel 7 is passed to the device with its parameter; INC_POWER is refused.
        assertTrue(out.contains("command SET_POWER channel 7 param 80, outputs 01\nOK\n> exec INC_POWER 7\nUNSUPPORTED"), out);
        // ports 6 and 8 have no mode: no measure for them, the others as before
        assertTrue(out.endsWith("OK\n  ch1 DATA_PORT = true\n  ch2 DATA_PORT = false\n  ch3 CNTR_PORT = true\n  ch4 CNTR_PORT = false\n"
                + "  ch5 ADC_RAW_VALUE = 291\n  ch7 PWM_VALUE = 64\n"), out);
    }

    @Test
    void dinModuleReadsInputsAndWritesInformByChanges() throws Exception {
        // The device starts with triggers byte 81; after set 2=0 5=1 23=0 the byte is written as
        // 02 and read back as 02, and field 23 then shows 0.
        String out = HostRun.run("device dbus BUS_ADDR=3 triggers=81", DIN, "init", "event 01002D", "event raw:C3", "config",
                "set 2=0 5=1 23=0", "config");
        // The plain event goes out as a frame starting with address 03 and yields eight DATA_PORT
        // values, one per input.
        assertTrue(out.contains("event 01002D\n  device: sends 03100301002D7250\nevent to x0002x0016_dipex_dinmodulex8 0.2.1\nOK\n"
                + "  ch1 DATA_PORT = true\n  ch2 DATA_PORT = false\n  ch3 DATA_PORT = true\n  ch4 DATA_PORT = true\n"
                + "  ch5 DATA_PORT = false\n  ch6 DATA_PORT = true\n  ch7 DATA_PORT = false\n  ch8 DATA_PORT = false\n"), out);
        assertTrue(out.contains("  ch1 DATA_PORT = true\n  ch2 DATA_PORT = true\n  ch3 DATA_PORT = false\n"
                + "  ch4 DATA_PORT = false\n  ch5 DATA_PORT = false\n  ch6 DATA_PORT = false\n  ch7 DATA_PORT = true\n"), out);
        assertTrue(out.contains("  2 ChoiceboxCR Inform by changes = 1 {0=no, 1=yes}\n"), out);
        assertTrue(out.contains("  23 ChoiceboxCR Inform by changes = 1 {0=no, 1=yes}\n"), out);
        assertTrue(out.contains("triggers written: 02 (1 bytes)\nOK\n> config\n  device: triggers read: 02 (1 bytes)\n"), out);
        // endsWith fixes the closing blocks of the listing, so any field after channel block 22's
        // choice box would fail it.
        assertTrue(out.endsWith("  22 ChannelBlockstartCR 134217829\n  23 ChoiceboxCR Inform by changes = 0 {0=no, 1=yes}\n"
                + "  24 BlockendCR\n  25 BlockendCR\n"), out);
    }

    @Test
    void doutModuleReadsOutputsAndPassesItsFourCommands() throws Exception {
        // After the event, TURN_ON 3 leaves the outputs byte at 04, SWITCH 8 makes it 84 and
        // TURN_OFF 3 makes it 80; SET_TIMER passes its parameter and SET_POWER is refused.
        String out = HostRun.run("device dbus BUS_ADDR=4", DOUT, "init", "event 020081", "event raw:0005",
                "exec TURN_ON 3", "exec SWITCH 8", "exec TURN_OFF 3", "exec SET_TIMER 3 hex:003C", "exec SET_POWER 3 hex:80");
        assertTrue(out.contains("OK\n  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = false\n  ch3 CNTR_PORT = false\n  ch4 CNTR_PORT = false\n"
                + "  ch5 CNTR_PORT = false\n  ch6 CNTR_PORT = false\n  ch7 CNTR_PORT = false\n  ch8 CNTR_PORT = true\n"), out);
        assertTrue(out.contains("OK\n  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = false\n  ch3 CNTR_PORT = true\n  ch4 CNTR_PORT = false\n"), out);
        assertTrue(out.contains("channel 3, outputs 04\nOK\n> exec SWITCH 8\n  device: command SWITCH channel 8, outputs 84\nOK\n"), out);
        assertTrue(out.contains("command TURN_OFF channel 3, outputs 80\nOK\n"), out);
        assertTrue(out.contains("command SET_TIMER channel 3 param 003C, outputs 80\nOK\n> exec SET_POWER 3 hex:80\nUNSUPPORTED\n"), out);
    }

    @Test
    void doutModuleShowsStoredTriggersAtTheirPlaces() throws Exception {
        // The stored TRIGGERS show up as config fields: the first trigger at fields 3 to 7, the
        // one for 1122334455667788 at 83 to 87, and an unused slot at 10 with an empty device.
        String out = HostRun.run("device dbus BUS_ADDR=4 triggers=" + TRIGGERS, DOUT, "init", "config");
        assertTrue(out.contains("  3 KeywordCR Device = CAFE1234 DEVICE_UID\n  4 KeywordCR Measure = 50331749 DEVICE_MEASURE\n"
                + "  5 ChoiceboxCR Condition = 1 {1==, 2=!=, 3=>, 4=<}\n  6 TextfieldCR Value = 1 /^\\d{1,10}(\\.\\d{1,3}){0,1}/\n"
                + "  7 KeywordCR Command = 1 / 0 DEVICE_COMMAND\n"), out);
        assertTrue(out.contains("  83 KeywordCR Device = 1122334455667788 DEVICE_UID\n  84 KeywordCR Measure = 102 DEVICE_MEASURE\n"
                + "  85 ChoiceboxCR Condition = 3 {1==, 2=!=, 3=>, 4=<}\n  86 TextfieldCR Value = 0 /^\\d{1,10}(\\.\\d{1,3}){0,1}/\n"
                + "  87 KeywordCR Command = 2 / 5 DEVICE_COMMAND\n"), out);
        assertTrue(out.contains("  10 KeywordCR Device =  DEVICE_UID\n"), out);
        assertTrue(out.endsWith("  128 BlockendCR\n  129 BlockendCR\n"), out);
    }

    @Test
    void triggersWrittenBackReadTheSame() throws Exception {
        // set 83= clears that trigger while fields 10 to 14 and 26 to 30 fill others. The written
        // bytes hold three triggers one after another, with 224 bytes counted in all. On the next
        // config the trigger set through 26 to 30 shows at 19 to 23, and 83 is empty.
        String out = HostRun.run("device dbus BUS_ADDR=4 triggers=" + TRIGGERS, DOUT, "init", "config",
                "set 83= 3=00000000CAFE1234 4=50331749 5=1 6=1 7=1 10=A2 11=16777317 12=2 13=0 14=0 26=1122334455667788 27=102 28=3 29=0 30=2",
                "config");
        assertTrue(out.contains("triggers written: 00000000CAFE12340103110101" + "00000000000000A20101120000"
                + "112233445566778802001312 (224 bytes)\nOK\n"), out);
        assertTrue(out.contains("  10 KeywordCR Device = A2 DEVICE_UID\n"), out);
        assertTrue(out.contains("  19 KeywordCR Device = 1122334455667788 DEVICE_UID\n  20 KeywordCR Measure = 102 DEVICE_MEASURE\n"), out);
        assertTrue(out.contains("  23 KeywordCR Command = 2 / 1 DEVICE_COMMAND\n"), out);
        assertTrue(out.substring(out.lastIndexOf("> config")).contains("  83 KeywordCR Device =  DEVICE_UID\n"), out);
    }

    @Test
    void aTriggerUidOfEightThousandHexOrAboveIsWrittenBack() throws Exception {
        // Only field 6 is set, yet the stored uid A1B2C3FFFED4E5F6, whose first byte is above 7F,
        // is written back unchanged at the front.
        String out = HostRun.run("device dbus BUS_ADDR=5 triggers=A1B2C3FFFED4E5F60101110101", DOUT, "init", "config", "set 6=0");
        assertTrue(out.endsWith("> set 6=0\n  device: triggers written: A1B2C3FFFED4E5F601011101 (224 bytes)\nOK\n"), out);
    }

    @Test
    void badTriggersGiveFaultAndDefaults() throws Exception {
        // a stored trigger of an unknown measure type can't be read on; a command the bus lacks can't be written
        String out = HostRun.run("device dbus BUS_ADDR=4 triggers=00000000CAFE1234090311010100", DOUT, "init", "config",
                "set 3=00000000CAFE1234 4=16777317 5=1 6=1 7=9");
        // The read fails with FAULT, but the config still lists its fields, the bad slot with an
        // empty device.
        assertTrue(out.contains("triggers read: 00000000CAFE12340903110101 (224 bytes)\nFAULT\n  0 BlockstartCR"), out);
        assertTrue(out.contains("  3 KeywordCR Device =  DEVICE_UID\n"), out);
        // The write with command 9 ends in FAULT, and no triggers-written line is logged.
        assertTrue(out.endsWith("No bus command for ENABLE\nFAULT\n"), out);
        assertFalse(out.contains("written"), out);
    }

    @Test
    void busFramesCountOnlyWhenTheirCrcAndAddressCheck() throws Exception {
        // A matching frame counts, but the same frame with its last byte changed gives
        // INVALID_DATA. A device at 7 while the driver expects 3 yields no result at all. An
        // iomodule init with all modes 0 is ignored by the device and times out.
        String out = HostRun.run("device dbus BUS_ADDR=3", DIN, "init", "event raw:03100301002D7250", "event raw:03100301002D7251",
                "device dbus BUS_ADDR=3 addr=7", "init", "event 01002D", "driver x0002x0011_dipex_iomodule",
                "init PORT_MODE@5=0 PORT_MODE@6=0 PORT_MODE@7=0 PORT_MODE@8=0");
        assertTrue(out.contains("raw:03100301002D7250\n  device: sends 03100301002D7250\nevent to x0002x0016_dipex_dinmodulex8 0.2.1\nOK\n"
                + "  ch1 DATA_PORT = true\n"), out);
        assertTrue(out.contains("sends 03100301002D7251\nevent to x0002x0016_dipex_dinmodulex8 0.2.1\nINVALID_DATA\n"), out);
        assertTrue(out.contains("> event 01002D\n  device: sends 07100301002DF651\n> driver"), out);
        assertTrue(out.contains("  device: ignores 0301020000"), out);
        assertTrue(out.endsWith("TIMEOUT\n"), out);
    }

    @Test
    void trackerGivesInfoWithAndWithoutAFix() throws Exception {
        // The 20-byte part without a position; the second event sends it alone.
        String info = "025099123456789000123456789012340A0202F6";
        // The longer event yields all position measures. With info alone, temperature is followed
        // directly by IMSI and IMEI and then channel 1's PERIOD, so no position is reported.
        String out = HostRun.run("device tracker", "driver x0002x0013_dipex_sim868", "init",
                "event " + info + "08050A6553F1000352C432023DFE940090003C010E", "event " + info, "inquire");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = -10\n  ch0 LATITUDE = 55.755826\n  ch0 LONGITUDE = 37.6173\n  ch0 ALTITUDE = 144\n"
                + "  ch0 SPEED = 60\n  ch0 COURSE = 270\n  ch0 SATELLITES_IN_USED = 10\n  ch0 GPS_SATELLITES_IN_VIEW = 8\n"
                + "  ch0 GLONASS_SATELLITES_IN_VIEW = 5\n  ch0 IMSI = 250991234567890\n  ch0 IMEI = 012345678901234\n"
                + "  ch1 EVENT_TIMESTAMP = 1700000000\n  ch1 PERIOD = 300\n  ch1 DATA_PORT = false\n  ch2 PERIOD = 60\n  ch2 DATA_PORT = true\n"), out);
        assertTrue(out.contains("20 bytes\nevent to x0002x0013_dipex_sim868 0.1.1\nOK\n  ch0 TEMPERATURE = -10\n  ch0 IMSI = 250991234567890\n"
                + "  ch0 IMEI = 012345678901234\n  ch1 PERIOD = 300\n"), out);
        // A plain inquire on the tracker prints IN_ORDER and nothing else.
        assertTrue(out.endsWith("> inquire\nIN_ORDER\n"), out);
    }
}

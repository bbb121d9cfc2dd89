/*
 * Covers the remaining 5277 drivers on the simulated bus5277 device, the pnp service, and the
 * Bus5277Packet frame check. In a HostRun script a later device line swaps in a new simulated
 * device and the following init reconnects the same driver. This lets one script show a driver's
 * state across several device states. The expectations are on the transcript: the bus requests the
 * device logs (DATA_READ, SETTINGS_WRITE, ADDR_SET, INFO, COMMAND), the result word after them,
 * and the measures or config fields printed next.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EProcResult;

import org.junit.jupiter.api.Test;

import ru.p5277.cip.bus5277.Bus5277Packet;
import ru.p5277.cip.bus5277.enums.EResp;

class Bus5277Test {
    /**
     * Shared relay fixture at address 3; some tests append further keys such as pcb=11 or pcb=12.
     */
    private static final String RELAY = "device bus5277 BUS_ADDR=3 settings=01020300 data=011785022A uptime=1000";

    @Test
    void relayReportsStateTemperatureAndCurrentCutToOneDecimal() throws Exception {
        String out = HostRun.run(RELAY, "driver x0001x0001_5277_relay10a", "init", "inquire");
        // endsWith fixes the full measure list in order, so no measure may follow CNTR_PORT.
        assertTrue(out.endsWith("OK\n  ch0 TEMPERATURE = -23.05\n  ch0 CURRENT = 2.4\n  ch1 CNTR_PORT = true\n"), out);
    }

    @Test
    void relaySwitchesAndRefusesOtherChannelsAndCommandsWithoutTraffic() throws Exception {
        // After SWITCH the first data byte goes from 01 to 00 and the next inquire shows CNTR_PORT
        // false; each refused exec prints UNSUPPORTED with no device line, while SET_TIMER with a
        // two-byte parameter is sent.
        String out = HostRun.run(RELAY, "driver x0001x0001_5277_relay10a", "init", "exec SWITCH 1", "inquire",
                "exec TURN_ON 2", "exec SET_POWER 1 hex:80", "exec SET_TIMER 1 hex:0010");
        assertTrue(out.contains("COMMAND at 3: channel 1 SWITCH, data 001785022A\nOK"), out);
        assertTrue(out.contains("ch1 CNTR_PORT = false"), out);
        assertTrue(out.contains("> exec TURN_ON 2\nUNSUPPORTED\n> exec SET_POWER 1 hex:80\nUNSUPPORTED\n"), out);
        assertTrue(out.endsWith("channel 1 SET_TIMER param 0010, data 001785022A\nOK\n"), out);
    }

    @Test
    void relayChangesItsAddressBeforeItsSettingsAndAnswersThere() throws Exception {
        // Setting the address and a field together issues ADDR_SET at the old address 3 first and
        // only then SETTINGS_WRITE at the new address 5; the later reads and DATA_READ also go to
        // 5, so the driver keeps the new address.
        String out = HostRun.run(RELAY, "driver x0001x0001_5277_relay10a", "init", "config", "set 0=5 2=1", "config", "inquire");
        assertTrue(out.contains("ADDR_SET at 3: 05 ->\n  device: SETTINGS_WRITE at 5: 0001010300 ->\nOK\n"), out);
        assertTrue(out.contains("SETTINGS_READ at 5: 0004 -> 01010300\nOK\n  0 TextfieldCR Address = 5"), out);
        assertTrue(out.contains("DATA_READ at 5"), out);
    }

    @Test
    void relayOffersTheDs18b20PortModeFromPcbVersion12OrWithoutInfo() throws Exception {
        // The output is split at the info command: before any info the port mode list offers
        // 4=DS18B20 sensor, after info from a device reporting pcb=11 it does not, and with pcb=12
        // it is offered.
        String out = HostRun.run(RELAY + " pcb=11", "driver x0001x0001_5277_relay10a", "init", "config", "info", "config");
        String[] configs = out.split("> info");
        assertTrue(configs[0].contains("{0=None, 3=Button, 4=DS18B20 sensor}"), out);
        assertTrue(configs[1].contains("{0=None, 3=Button}\n"), out);
        out = HostRun.run(RELAY + " pcb=12", "driver x0001x0001_5277_relay10a", "init", "info", "config");
        assertTrue(out.contains("4=DS18B20 sensor"), out);
    }

    @Test
    void configurationFailsOnTextAndTimesOutWithoutAnAnswer() throws Exception {
        // set 1=x fails in the driver with a logged NumberFormatException and FAULT; then a device
        // answering at 4 replaces the old one while the driver still addresses 3, so the write and
        // the INFO of the next config both time out.
        String out = HostRun.run(RELAY, "driver x0001x0001_5277_relay10a", "init", "config", "set 1=x",
                "device bus5277 BUS_ADDR=3 addr=4", "init", "set 1=1", "config");
        assertTrue(out.contains("> set 1=x\n  log ERR x0001x0001_5277_relay10a 0.1: java.lang.NumberFormatException: For input string: \"x\"\nFAULT"), out);
        assertTrue(out.contains("SETTINGS_WRITE at 3: not mine (4)\nTIMEOUT"), out);
        assertTrue(out.endsWith("INFO at 3: not mine (4)\nTIMEOUT\n"), out);
    }

    @Test
    void am2301ReportsSignedTemperatureAndHumidity() throws Exception {
        String out = HostRun.run("device bus5277 BUS_ADDR=4 data=00850132", "driver x0001x0003_5277_am2301", "init", "inquire");
        assertTrue(out.endsWith("OK\n  ch0 TEMPERATURE = -0.05\n  ch0 RELATIVE_HUMIDITY = 1.5\n"), out);
    }

    @Test
    void dimmerReportsPortStateBrightnessAndTheExtensionPort() throws Exception {
        // TURN_ON and SET_POWER both go out, and the data logged with SET_POWER already shows the
        // first byte 01 from TURN_ON; the last inquire reports BRIGHT 1 and CNTR_PORT true.
        String out = HostRun.run("device bus5277 BUS_ADDR=2 data=0004172A", "driver x0001x0004_5277_dimmer", "init",
                "inquire", "exec TURN_ON 1", "exec SET_POWER 1 hex:32", "exec SET_TIMER 1", "inquire");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = 23.42\n  ch0 BRIGHT = 0\n  ch0 EPORT_MODE = 4\n  ch1 CNTR_PORT = false\n"), out);
        assertTrue(out.contains("channel 1 SET_POWER param 32, data 0104172A\nOK\n> exec SET_TIMER 1\nUNSUPPORTED"), out);
        assertTrue(out.endsWith("ch0 BRIGHT = 1\n  ch0 EPORT_MODE = 4\n  ch1 CNTR_PORT = true\n"), out);
    }

    @Test
    void dimmerEventsStoreThePortValueUnderTheEventsMeasure() throws Exception {
        // The two events store their values under DATA_PORT and CNTR_PORT; the second is the
        // fractional -22.8, kept under CNTR_PORT.
        String out = HostRun.run("device bus5277 BUS_ADDR=2 data=00", "driver x0001x0004_5277_dimmer", "init",
                "event 010101", "event 040216D0");
        assertTrue(out.contains("event to x0001x0004_5277_dimmer 0.3\nOK\n  ch0 DATA_PORT = true\n"), out);
        assertTrue(out.endsWith("OK\n  ch0 CNTR_PORT = -22.8\n"), out);
    }

    @Test
    void dimmerConfigurationIsStoredByTheDevice() throws Exception {
        // The values 50 and 100 set for fields 5 and 6 appear at the end of the written bytes as
        // 32 and 64, their hex forms.
        String out = HostRun.run("device bus5277 BUS_ADDR=2 settings=000102030405", "driver x0001x0004_5277_dimmer", "init",
                "config", "set 1=1 3=0 5=50 6=100", "config");
        assertTrue(out.contains("SETTINGS_WRITE at 2: 00010100033264 ->\nOK"), out);
        assertTrue(out.contains("5 TextfieldCR Dimmer default(.) value = 50"), out);
    }

    @Test
    void ds18b20ReportsSignedTemperatureAndNothingForFfFf() throws Exception {
        // The second device line swaps in data FFFF; after init the same driver reports null and
        // still refuses TURN_ON.
        String out = HostRun.run("device bus5277 BUS_ADDR=6 data=1705", "driver x0001x0006_5277_ds18b20", "init", "inquire",
                "device bus5277 BUS_ADDR=6 data=FFFF", "init", "inquire", "exec TURN_ON 1");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = 23.05\n"), out);
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = null\n"), out);
        assertTrue(out.endsWith("> exec TURN_ON 1\nUNSUPPORTED\n"), out);
    }

    @Test
    void ds18b20WritesItsOffsetAsSdnf() throws Exception {
        // The first config shows the stored offset -1.05, the set writes 0002B2, and the second
        // config shows -2.5.
        String out = HostRun.run("device bus5277 BUS_ADDR=6 settings=0185", "driver x0001x0006_5277_ds18b20", "init", "config",
                "set 1=-2.5", "config");
        assertTrue(out.contains("Temperature offset1 = -1.05"), out);
        assertTrue(out.contains("SETTINGS_WRITE at 6: 0002B2 ->\nOK"), out);
        assertTrue(out.contains("Temperature offset1 = -2.5 "), out);
    }

    @Test
    void ds18b20ReadsHundredthsWithoutRoundingTwice() throws Exception {
        // The same two bytes 0112 give 1.18 both as a measure and as an offset.
        String out = HostRun.run("device bus5277 BUS_ADDR=6 data=0112 settings=0112", "driver x0001x0006_5277_ds18b20", "init", "inquire", "config");
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = 1.18\n"), out);
        assertTrue(out.contains("Temperature offset1 = 1.18 /"), out);
    }

    @Test
    void doorSensorTimesMoveOnlyOnATransition() throws Exception {
        // Three device states with rising uptime: the first two keep data 01, so LOCK_TIMESTAMP
        // stays at 1000 while EVENT_TIMESTAMP follows uptime. The change to 02 at 9000 moves
        // channel 1's unlock and channel 2's lock to 9000. The driver is reinitialised, not
        // replaced, so its stored times carry over.
        String out = HostRun.run("device bus5277 BUS_ADDR=1 data=01 uptime=1000", "driver x0001x0007_5277_doorsensor", "init", "inquire",
                "device bus5277 BUS_ADDR=1 data=01 uptime=5000", "init", "inquire",
                "device bus5277 BUS_ADDR=1 data=02 uptime=9000", "init", "inquire");
        assertTrue(out.contains("ch0 EVENT_TIMESTAMP = 5000\n  ch1 LOCK_TIMESTAMP = 1000\n  ch1 UNLOCK_TIMESTAMP = null\n"), out);
        assertTrue(out.endsWith("ch0 EVENT_TIMESTAMP = 9000\n  ch1 LOCK_TIMESTAMP = 1000\n  ch1 UNLOCK_TIMESTAMP = 9000\n"
                + "  ch1 DATA_PORT = false\n  ch2 LOCK_TIMESTAMP = 9000\n  ch2 UNLOCK_TIMESTAMP = 1000\n  ch2 DATA_PORT = true\n"), out);
    }

    @Test
    void doorSensorChannelsUsedAreStored() throws Exception {
        String out = HostRun.run("device bus5277 BUS_ADDR=1 settings=03", "driver x0001x0007_5277_doorsensor", "init", "config", "set 1=2", "config");
        // endsWith fixes the read-back mask 02 and the whole config listing after it.
        assertTrue(out.endsWith("SETTINGS_READ at 1: 0001 -> 02\nOK\n  0 TextfieldCR Address = 1 /\\d/\n"
                + "  1 ChoiceboxCR Channels used = 2 {0=No one, 1=Channel 1, 2=Channel 2, 3=Channel 1 & 2}\n"), out);
        // a device without room for the mask refuses the write, and that is no success
        out = HostRun.run("device bus5277 BUS_ADDR=1 settings=03", "driver x0001x0007_5277_doorsensor", "init", "config",
                "device bus5277 BUS_ADDR=1 settings=", "init", "set 1=2");
        assertTrue(out.endsWith("SETTINGS_WRITE at 1: 0002 refused\nINVALID_DATA\n"), out);
    }

    @Test
    void rgbDimmerParsesNothingAndTakesOnlySetPower() throws Exception {
        String out = HostRun.run("device bus5277 BUS_ADDR=7 data=00", "driver x0001x0009_5277_rgb_dimmer", "init", "inquire",
                "exec SET_POWER 1 hex:FF0080", "exec TURN_ON 1");
        // The inquire reads six zero bytes back yet prints no measure, since the next exec follows
        // OK directly.
        assertTrue(out.contains("> inquire\n  device: DATA_READ at 7: 0003 -> 000000000000\nOK\n> exec"), out);
        assertTrue(out.endsWith("channel 1 SET_POWER param FF0080, data 00\nOK\n> exec TURN_ON 1\nUNSUPPORTED\n"), out);
    }

    @Test
    void pnpAttachesAFoundDeviceAndNothingWithoutOne() throws Exception {
        // The service starts before any device exists. The bus5277 device answers INFO at address
        // 0 with addr 17 as 11, type 1E, the serial, and pcb=12 and fw=7 as 0C and 07, which the
        // attach record shows as pcb=1.2 and fw=0.7. A gpio device ignores the request, so plug
        // finds null.
        String out = HostRun.run("driver x0001x0003_5277_pnp_service", "init PNP_MODE=1 PNP_ACTIVATION=0 EXTRASCAN_MODE=2",
                "device bus5277 addr=17 type=0x1E serial=0x5277ABCDEF pcb=12 fw=7", "plug", "device gpio", "plug");
        assertTrue(out.contains("INFO at 0: -> 11001E0000005277ABCDEF0C07"), out);
        assertTrue(out.contains("attach PnPInfo{parent=null, vendor=1, type=30, uid=5277ABCDEF, name=null, gateway=true, pcb=1.2, fw=0.7, "
                + "iface=3, params={2=2, 5=0, 6=1}, ifaceNum=null}\nfound: 5277ABCDEF\n"), out);
        assertTrue(out.endsWith("> plug\n  device: ignores 00010001\nfound: null\n"), out);
    }

    @Test
    void pnpAttachesAKnownDeviceOnlyOnce() throws Exception {
        // plug, unplug, plug: the second plug still reports the uid, but attach must appear once;
        // without type, pcb or fw the INFO reply is filled with zero bytes.
        String out = HostRun.run("driver x0001x0003_5277_pnp_service", "init PNP_MODE=1 PNP_ACTIVATION=0 EXTRASCAN_MODE=2",
                "device bus5277 addr=17 serial=0x5277ABCDEF", "plug", "unplug", "plug");
        // Counted with split(-1): one attach gives two pieces.
        assertEquals(1, out.split("attach PnPInfo", -1).length - 1, out);
        assertTrue(out.endsWith("> plug\n  device: INFO at 0: -> 1100000000005277ABCDEF" + "00".repeat(21) + "\nfound: 5277ABCDEF\n"), out);
    }

    @Test
    void aFrameThatDoesNotCheckHasNoResp() {
        // The frame with 88 appended checks, so its resp is OK and its body word is 0102.
        byte[] frame = Utils.parseHexBinary("0380020102" + "88");
        assertEquals(EResp.OK, new Bus5277Packet(new Packet(frame)).getResp());
        assertEquals(0x0102, new Bus5277Packet(new Packet(frame)).getBody().getWord());
        // Index 5 is the appended last byte; changing it to 89 makes getResp return null.
        frame[5] = (byte) 0x89;
        assertNull(new Bus5277Packet(new Packet(frame)).getResp());
        // The same frame with 05 instead of 02 at index 2 also has no resp.
        assertNull(new Bus5277Packet(new Packet(Utils.parseHexBinary("038005010288"))).getResp());
        // An empty packet marked TIMEOUT gives NO_ANSWER, not null.
        Packet timeout = new Packet(new byte[0]);
        timeout.setResult(EProcResult.TIMEOUT);
        assertEquals(EResp.NO_ANSWER, new Bus5277Packet(timeout).getResp());
    }
}

/*
 * Checks the RS-485 sensor and relay drivers against an emulated device configured by hex register
 * contents, a history of timestamped records, and fault settings. Each test reads the device's
 * printed reads, writes, record sends and drops, the driver's log lines, and the stored channel
 * values from the host output. The shared helper assertRepliesAreChecked runs a list of drivers
 * through noise, a reply from the wrong address, silence, and finally address 0. The Modbus tests
 * reuse it with their own device kind.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class Rs485SensorTest {
    @Test
    void irReceiverReadsAndDropsEachRecordAndKeepsTheLast() throws Exception {
        // Wall-clock bounds taken around the run let the stored timestamp be checked without
        // knowing exactly when the device answered.
        long before = System.currentTimeMillis();
        // uptime 10000 in registers 2..6, the record count in register 7
        String out = HostRun.run("device rs485 BUS_ADDR=5 addr=5 regs=0001000000271000 histreg=7 history=7000:A1B2C3,9500:DEADBEEF",
                "driver x0001x000b_5277_irreceiver", "init", "touch", "inquire", "touch", "inquire");
        // touch reports the record count from the device and returns true while records remain.
        assertTrue(out.contains("> touch\n  device: history holds 2\n  log DBG x0001x000b_5277_irreceiver 1.4: ,exstrascan, history size:2\ntrue\n"), out);
        // inquire sends and drops the records one at a time in order, and only the last one,
        // DEADBEEF, stays as the channel value.
        assertTrue(out.contains("sends record 1\n  log DBG x0001x000b_5277_irreceiver 1.4: !!!1:OK\n  device: drops record 1\n"
                + "  device: sends record 2\n  log DBG x0001x000b_5277_irreceiver 1.4: !!!1:OK\n  device: drops record 2\nOK\n"
                + "  ch0 DATAPACKET = DEADBEEF\n"), out);
        // With the history empty, touch returns false and inquire only reads registers 0..7, yet
        // it still reports the last packet.
        assertTrue(out.contains("> touch\n  device: history holds 0\nfalse\n> inquire\n  device: reads registers 0..7\nOK\n  ch0 DATAPACKET = DEADBEEF\n"), out);
        // the last record was stamped 500 ms before the device's uptime
        Matcher time = Pattern.compile("EVENT_TIMESTAMP = (\\d+)").matcher(out);
        assertTrue(time.find(), out);
        long seconds = Long.parseLong(time.group(1));
        // Record 9500 against uptime 10000 gives 500 ms. Both bounds are divided down to whole
        // seconds, the unit of the stored value.
        assertTrue((before - 500) / 1000 <= seconds && seconds <= (System.currentTimeMillis() - 500) / 1000, out);
    }

    @Test
    void reedRelayReportsItsPortsAndTemperaturesAndTakesCommandsOnTwoChannels() throws Exception {
        // registers 7..11: ports (bits 0 and 2), two temperatures, the second one absent
        String out = HostRun.run("device rs485 BUS_ADDR=7 addr=7 regs=0000000000000004FB19FFFF", "driver x0001x000c_5277_reedrelayx2",
                "init", "inquire", "exec SET_TIMER 2 hex:0A", "exec SWITCH 1", "exec TURN_ON 3");
        // Only one temperature is stored because the second is absent, and the two port channels
        // follow it.
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = -4.75\n  ch1 CNTR_PORT = false\n  ch2 CNTR_PORT = true\n> exec"), out);
        // SET_TIMER and SWITCH pass to the device with their channel, while channel 3 is
        // UNSUPPORTED without reaching it.
        assertTrue(out.contains("device: command SET_TIMER channel 2\nOK\n> exec SWITCH 1\n  device: command SWITCH channel 1\nOK\n"
                + "> exec TURN_ON 3\nUNSUPPORTED\n"), out);
    }

    @Test
    void waterLeakSensorReportsAlarmFromItsStatusAndConductivity() throws Exception {
        // The second device line replaces the registers with a status that sets the alarm and a
        // lower conductivity, and it has no history.
        String out = HostRun.run("device rs485 BUS_ADDR=3 addr=3 regs=0004000000271001C8 history=100:01",
                "driver x0001x000d_5277_waterleaksensor", "init", "inquire", "touch",
                "device rs485 BUS_ADDR=3 addr=3 regs=00040000002710020C", "init", "inquire", "touch");
        // The first readings give no alarm and conductivity 200, and touch sees the one history
        // record.
        assertTrue(out.contains("OK\n  ch0 IS_ALARM = false\n  ch0 CONDUCTIVITY = 200\n> touch\n  device: history holds 1\n"), out);
        assertTrue(out.contains("OK\n  ch0 IS_ALARM = true\n  ch0 CONDUCTIVITY = 12\n> touch\n  device: history holds 0\nfalse\n"), out);
    }

    @Test
    void gasSensorWritesItsTypeAndLoadResistorAtInit() throws Exception {
        String out = HostRun.run("device rs485 BUS_ADDR=9 addr=9 regs=0003000000000102012C", "driver x0001x000e_5277_gassensor",
                "init SUBTYPE=1003", "inquire", "init SUBTYPE=1007", "init SUBTYPE=1100",
                "device rs485 BUS_ADDR=248 addr=248", "init SUBTYPE=1003", "device rs485 BUS_ADDR=9 addr=8", "init SUBTYPE=1003");
        // The first byte written is SUBTYPE minus 1000: 1003 gives 03, 1007 gives 07 and 1100
        // gives 64 hex, which is 100.
        assertTrue(out.contains("> init SUBTYPE=1003\n  device: writes registers 2..3: 0338\nOK\n"), out);
        // Channel 1 holds the raw ADC value 300 and raises the alarm.
        assertTrue(out.contains("OK\n  ch1 ADC_RAW_VALUE = 300\n  ch1 IS_ALARM = true\n"), out);
        // type 7 takes 10 kOhm, and so does a type the driver has no resistor for
        assertTrue(out.contains("writes registers 2..3: 0704\nOK\n> init SUBTYPE=1100\n  device: writes registers 2..3: 6404\nOK\n"), out);
        // Bus address 248 is refused at init with the absent bus addr parameter error.
        assertTrue(out.contains("> init SUBTYPE=1003\n  log ERR x0001x000e_5277_gassensor 1.4: absent bus addr parameter\nFAULT\n"), out);
        // a sensor that does not answer is not configured
        assertTrue(out.endsWith("for address 9\nTIMEOUT\n"), out);
    }

    @Test
    void hygrometerReadsSignedValuesAndLeavesOutAbsentOnes() throws Exception {
        String out = HostRun.run("device rs485 BUS_ADDR=12 addr=12 regs=0002000000010001401785372D",
                "driver x0001x0010_5277_hygrometer", "init", "inquire",
                "device rs485 BUS_ADDR=12 addr=12 regs=000200000001000205FF05FF00", "init", "inquire");
        // The first register set yields signed temperature and humidity. The second marks both as
        // absent, leaving only alarm and conductivity.
        assertTrue(out.contains("OK\n  ch0 TEMPERATURE = -23.05\n  ch0 RELATIVE_HUMIDITY = 55.45\n  ch0 IS_ALARM = false\n"
                + "  ch0 CONDUCTIVITY = 64\n"), out);
        // FF in the integer byte marks no value, whatever the fraction byte holds
        assertTrue(out.endsWith("OK\n  ch0 IS_ALARM = true\n  ch0 CONDUCTIVITY = 5\n"), out);
    }

    /**
     * Each driver on a device of that kind whose replies have a bad CRC, come from another address, or don't come
     * (the device is at another address), then at address 0, where a reply from any address is taken.
     */
    static void assertRepliesAreChecked(String _device, String... _drivers) throws Exception {
        for (String driver : _drivers) {
            String out = HostRun.run("driver " + driver,
                    _device + " BUS_ADDR=12 addr=12 noise=1", "init SUBTYPE=1003", "inquire",
                    _device + " BUS_ADDR=12 addr=12 from=13", "init SUBTYPE=1003", "inquire",
                    _device + " BUS_ADDR=12 addr=13", "init SUBTYPE=1003", "inquire",
                    _device + " BUS_ADDR=0 addr=12 from=13", "init SUBTYPE=1003", "inquire");
            // Three pieces means exactly two INVALID_DATA results: one for the noisy reply and one
            // for the reply from address 13.
            assertEquals(3, out.split("INVALID_DATA\n", -1).length, out);
            // The device at 13 stays silent, so the request to 12 times out.
            assertTrue(out.contains("for address 12\nTIMEOUT\n"), out);
            // Only after the last inquire, at address 0, must the reply be taken and channel
            // values stored.
            assertTrue(out.substring(out.lastIndexOf("> inquire")).contains("OK\n  ch"), out);
        }
    }

    @Test
    void aReplyThatDoesNotCheckIsInvalidAndSilenceIsPassedOn() throws Exception {
        // The shared register set lets the final run at address 0 store values for each of the
        // four drivers.
        assertRepliesAreChecked("device rs485 regs=0002000000010001401785372D", "x0001x000c_5277_reedrelayx2",
                "x0001x000d_5277_waterleaksensor", "x0001x0010_5277_hygrometer", "x0001x000e_5277_gassensor");
        // Noise spoils both the reed relay's command reply and the IR receiver's register read.
        // touch still sees one record but returns false.
        String out = HostRun.run("device rs485 BUS_ADDR=7 addr=7 noise=1 history=1:01", "driver x0001x000c_5277_reedrelayx2", "init",
                "exec TURN_ON 1", "driver x0001x000b_5277_irreceiver", "init", "touch", "inquire");
        assertTrue(out.contains("command TURN_ON channel 1\nINVALID_DATA\n"), out);
        assertTrue(out.contains("history holds 1\nfalse\n> inquire\n  device: reads registers 0..7\nINVALID_DATA\n"), out);
    }
}

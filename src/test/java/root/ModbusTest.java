/*
 * Checks Modbus coil and register drivers against an emulated device. Its settings give the
 * address, the starting coils or register values, and faults such as noise. The device prints each
 * coil read and write. The expected text therefore shows that SWITCH reads the coil before writing
 * the opposite value, while TURN_ON and TURN_OFF write directly.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModbusTest {
    @Test
    void damOneHundredSetsAndSwitchesItsCoil() throws Exception {
        // Channel 1 maps to coil 0, which starts off.
        String out = HostRun.run("device modbus BUS_ADDR=1 addr=1 coils=0", "driver x0003x0001_jy_dam0100", "init", "inquire",
                "exec TURN_ON 1", "exec SWITCH 1", "exec SWITCH 1", "inquire", "exec TURN_OFF 1", "exec TURN_ON 2");
        assertTrue(out.contains("> inquire\n  device: reads coils 0..0: 00\nOK\n  ch1 CNTR_PORT = false\n"), out);
        // Each SWITCH reads the current state and writes its inverse: 01 leads to a write of 0,
        // then 00 leads to a write of 1.
        assertTrue(out.contains("> exec SWITCH 1\n  device: reads coils 0..0: 01\n  device: sets coil 0 to 0\nOK\n"
                + "> exec SWITCH 1\n  device: reads coils 0..0: 00\n  device: sets coil 0 to 1\nOK\n"
                + "> inquire\n  device: reads coils 0..0: 01\nOK\n  ch1 CNTR_PORT = true\n"), out);
        // TURN_OFF writes without a read, and channel 2 does not exist on this board.
        assertTrue(out.endsWith("> exec TURN_OFF 1\n  device: sets coil 0 to 0\nOK\n> exec TURN_ON 2\nUNSUPPORTED\n"), out);
    }

    @Test
    void damTwoHundredFourDrivesTwoCoils() throws Exception {
        String out = HostRun.run("device modbus BUS_ADDR=17 addr=17 coils=01", "driver x0003x0002_jy_dam0204", "init", "inquire",
                "exec TURN_ON 1", "exec SWITCH 2", "inquire", "exec SWITCH 3");
        assertTrue(out.contains("OK\n  ch1 CNTR_PORT = false\n  ch2 CNTR_PORT = true\n"), out);
        // The read byte carries coil 0 in bit 0 and coil 1 in bit 1. After TURN_ON 1 it is 03, and
        // clearing coil 1 leaves 01.
        assertTrue(out.contains("> exec SWITCH 2\n  device: reads coils 0..1: 03\n  device: sets coil 1 to 0\nOK\n"
                + "> inquire\n  device: reads coils 0..1: 01\nOK\n  ch1 CNTR_PORT = true\n  ch2 CNTR_PORT = false\n"), out);
        assertTrue(out.endsWith("> exec SWITCH 3\nUNSUPPORTED\n"), out);
    }

    @Test
    void p18ReadsTemperatureAndHumidityFromTwoFloatRegisters() throws Exception {
        // Temperature and humidity come from registers 7501 and 7502, negative values included.
        String out = HostRun.run("device modbus BUS_ADDR=4 addr=4 reg7501=-12.75 reg7502=48.25", "driver x0005x0001_lumelsa_p18",
                "init", "inquire");
        assertTrue(out.endsWith("OK\n  ch0 TEMPERATURE = -12.75\n  ch0 RELATIVE_HUMIDITY = 48.25\n"), out);
    }

    @Test
    void aReplyThatDoesNotCheckIsInvalidAndSilenceIsPassedOn() throws Exception {
        Rs485SensorTest.assertRepliesAreChecked("device modbus", "x0003x0001_jy_dam0100", "x0003x0002_jy_dam0204",
                "x0005x0001_lumelsa_p18");
        // a write whose echo does not check, and a SWITCH whose read gets no answer, write nothing more
        String out = HostRun.run("driver x0003x0002_jy_dam0204", "device modbus BUS_ADDR=4 addr=4 noise=1", "init", "exec TURN_ON 2",
                "exec SWITCH 1", "device modbus BUS_ADDR=4 addr=5", "init", "exec SWITCH 1", "driver x0003x0001_jy_dam0100", "init", "exec SWITCH 1");
        // With noise the write's echo fails and gives INVALID_DATA, and SWITCH 1 stops after its
        // read without writing.
        assertTrue(out.contains("sets coil 1 to 1\nINVALID_DATA\n> exec SWITCH 1\n  device: reads coils 0..1: 02\nINVALID_DATA\n"), out);
        // A limit -1 split into three pieces means exactly two timeouts. The device answers at 5
        // while each of the two drivers asks 4.
        assertEquals(3, out.split("for address 4\nTIMEOUT\n", -1).length, out);
    }
}

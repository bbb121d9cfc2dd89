/*
 * Checks the meter driver against an emulated meter that holds a password, a power reading and
 * four tariff totals. Init takes the password, and inquire sends one command per value. The
 * printed commands and answers therefore appear in a fixed order before the stored channels.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Seb2aTest {
    private static final String METER = "device seb2a BUS_ADDR=42 addr=42 password=12345 power=0123 t1=12345 t2=100 t3=7 t4=99999999";

    @Test
    void meterGivesPowerAndTheTotalsOfItsFourTariffs() throws Exception {
        // Each tariff answer is zero-padded to eight digits.
        String out = HostRun.run(METER, "driver x0004x0001_frunze_seb2a", "init PASSWORD=12345", "inquire");
        assertTrue(out.contains("  device: command =M answers 0123\n  device: command E answers 00012345\n"
                + "  device: command W answers 00000100\n  device: command V answers 00000007\n  device: command U answers 99999999\n"), out);
        // Power 0123 is stored as 1230, and ch0's total is the sum of the four tariffs: 12345 +
        // 100 + 7 + 99999999 = 100012451.
        assertTrue(out.endsWith("OK\n  ch0 POWER_S = 1230\n  ch0 POWER_TOTTAL = 100012451\n  ch1 POWER_TOTTAL = 12345\n"
                + "  ch2 POWER_TOTTAL = 100\n  ch3 POWER_TOTTAL = 7\n  ch4 POWER_TOTTAL = 99999999\n"), out);
    }

    @Test
    void aPasswordOfFourCharactersFailsInitAndOneTheMeterDoesNotHoldGetsNoAnswer() throws Exception {
        // A four-character password fails at init. NNNNO passes init, but the meter ignores the
        // request sent with it.
        String out = HostRun.run(METER, "driver x0004x0001_frunze_seb2a", "init PASSWORD=1234", "init PASSWORD=NNNNO", "inquire");
        assertTrue(out.contains("> init PASSWORD=1234\n  log ERR x0004x0001_frunze_seb2a 0.1.4: Incorrect password\nFAULT\n"), out);
        // '#', "042", "NNNNO", "=M", then the low byte of the sum (0x2CA) as "CA", then CR
        assertTrue(out.endsWith("> inquire\n  device: ignores 233034324E4E4E4E4F3D4D43410D: wrong password\nINVALID_DATA\n"), out);
    }

    @Test
    void aReplyWithABadSumOrFromAnotherMeterIsInvalid() throws Exception {
        String out = HostRun.run("driver x0004x0001_frunze_seb2a",
                "device seb2a BUS_ADDR=42 addr=42 password=12345 noise=1", "init PASSWORD=12345", "inquire",
                "device seb2a BUS_ADDR=42 addr=42 password=12345 from=43", "init PASSWORD=12345", "inquire");
        // Each of the two inquires gets an answer of 0000 that fails its check, so the marker
        // splits the output into three pieces.
        assertEquals(3, out.split("command =M answers 0000\nINVALID_DATA\n", -1).length, out);
    }
}

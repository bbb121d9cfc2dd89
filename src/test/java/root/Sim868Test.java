/*
 * Checks the modem driver's GNSS handling through a host script, and separately checks its parser
 * for AT command answers.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Sim868Test {
    private static final String DRIVER = "driver x0007x0001_andtech_bksim868";

    @Test
    void inquireTurnsGnssOnOnceAndStoresTheFixWithNullForAnEmptyField() throws Exception {
        // Two inquires in one run check that the GNSS power command goes out only once.
        String out = HostRun.run("device sim868 lat=31.223718 lon=121.371560 alt=10.895 spd=0.27", DRIVER, "init", "inquire", "inquire");
        assertTrue(out.contains("> init\nOK\n"), out);
        assertEquals(1, out.split("AT\\+CGNSPWR=1", -1).length - 1, out);
        // 121.371560 comes back as 121.37156 because it is stored as a number, and COURSE is null
        // because that field of the fix is empty.
        assertTrue(out.endsWith("\nOK\n  ch0 LATITUDE = 31.223718\n  ch0 LONGITUDE = 121.37156\n  ch0 ALTITUDE = 10.895\n"
                + "  ch0 SPEED = 0.27\n  ch0 COURSE = null\n"), out);
    }

    @Test
    void aModemAnsweringErrorGivesInvalidData() throws Exception {
        // With gnss=0 the status query answers ERROR, and inquire stops with INVALID_DATA.
        String out = HostRun.run("device sim868 gnss=0", DRIVER, "init", "inquire");
        assertTrue(out.endsWith("AT+CGNSPWR? -> ERROR\nINVALID_DATA\n"), out);
    }

    @Test
    void atAnswerTakesTheValueOfTheFirstLineAndOkFromTheLast() {
        // Null arguments suffice because only the answer parser is used here.
        x0007x0001_andtech_bksim868 modem = new x0007x0001_andtech_bksim868(null, null, 0);
        // A lower-case ok on the last line still counts, and the first line is split at the colon
        // into command and value.
        x0007x0001_andtech_bksim868.ATAnswer answer = modem.new ATAnswer("\r\n+CGNSPWR: 1\r\n\r\nok\r\n");
        assertTrue(answer.isOk);
        assertEquals("+CGNSPWR", answer.command);
        assertEquals("1", answer.value);
        // A bare OK carries no value.
        answer = modem.new ATAnswer("\r\nOK\r\n");
        assertTrue(answer.isOk);
        assertNull(answer.value);
    }
}

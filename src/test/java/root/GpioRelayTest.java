/*
 * Runs the GPIO relay drivers through host scripts. Pins are mapped by the GPIO_PIN@n settings,
 * and init needs a pin for every channel. The results of exec and inquire are read back from the
 * printed output, including the pin writes.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GpioRelayTest {
    /**
     * Channels 1 to 4 map to pins 17, 18, 27 and 22.
     */
    private static final String HL54S = "device gpio GPIO_PIN@1=17 GPIO_PIN@2=18 GPIO_PIN@3=27 GPIO_PIN@4=22";

    @Test
    void hl54sSwitchesItsFourChannelsActiveLow() throws Exception {
        // SWITCH 3 twice returns channel 3 to off, and SWITCH 4 turns channel 4 on.
        String out = HostRun.run(HL54S, "driver x0006x0002_unknown_hl54s", "init",
                "exec TURN_ON 2", "exec SWITCH 3", "exec SWITCH 3", "exec SWITCH 4", "inquire");
        // Turning channel 2 on drives its pin 18 to 0.
        assertTrue(out.contains("pin 18 set to 0"), out);
        assertTrue(out.contains("> inquire\nOK\n  ch1 CNTR_PORT = false\n  ch2 CNTR_PORT = true\n"
                + "  ch3 CNTR_PORT = false\n  ch4 CNTR_PORT = true\n"), out);
    }

    @Test
    void hl54sRefusesChannelFiveAndOtherCommandsWithoutTouchingAPin() throws Exception {
        // Neither a fifth channel nor SET_POWER is accepted, and no pin is written.
        String out = HostRun.run(HL54S, "driver x0006x0002_unknown_hl54s", "init", "exec TURN_ON 5", "exec SET_POWER 1 hex:80");
        assertTrue(out.contains("> exec TURN_ON 5\nUNSUPPORTED\n> exec SET_POWER 1 hex:80\nUNSUPPORTED"), out);
        assertTrue(!out.contains("set to"), out);
    }

    @Test
    void hl54sWithAMissingPinFailsInit() throws Exception {
        // Pin 3 is missing, so init ends in FAULT.
        String out = HostRun.run("device gpio GPIO_PIN@1=17 GPIO_PIN@2=18 GPIO_PIN@4=22", "driver x0006x0002_unknown_hl54s", "init");
        assertTrue(out.endsWith("FAULT\n"), out);
    }

    @Test
    void hl58sDrivesEightChannels() throws Exception {
        // Eight pins serve eight channels, and channel 9 is UNSUPPORTED.
        String out = HostRun.run("device gpio GPIO_PIN@1=1 GPIO_PIN@2=2 GPIO_PIN@3=3 GPIO_PIN@4=4 GPIO_PIN@5=5 GPIO_PIN@6=6 GPIO_PIN@7=7 GPIO_PIN@8=8",
                "driver x0006x0003_unknown_hl58s", "init", "exec TURN_ON 8", "exec SWITCH 5", "exec TURN_ON 9", "inquire");
        assertTrue(out.contains("> exec TURN_ON 9\nUNSUPPORTED"), out);
        assertTrue(out.contains("  ch4 CNTR_PORT = false\n  ch5 CNTR_PORT = true\n  ch6 CNTR_PORT = false\n"
                + "  ch7 CNTR_PORT = false\n  ch8 CNTR_PORT = true\n"), out);
    }
}

/*
 * Runs the network info driver's list action and checks that its output is well formed. The
 * loopback interface and its IPv4 address must appear, every block start needs a block end, and
 * indented entries carry ids counting up from 0.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetworkInfoTest {
    @Test
    void actionListsEachInterfaceAsAClosedBlockWithItsAddresses() throws Exception {
        String out = HostRun.run("driver x0000x0004_system_network_info", "init", "action list");
        assertTrue(out.contains("BlockstartCR lo(up,loopback)"), out);
        assertTrue(out.contains("Inet address(IPv4) = /127.0.0.1 (read-only)"), out);
        assertEquals(out.split("BlockstartCR", -1).length, out.split("BlockendCR", -1).length, out);
        String[] lines = out.split("\n");
        // Every indented line naming a CR field must start with the next id, so the ids run 0, 1,
        // 2 and so on with no gap.
        for (int line = 0, id = 0; line < lines.length; line++) {
            if (lines[line].startsWith("  ") && lines[line].contains("CR")) {
                assertTrue(lines[line].startsWith("  " + id++ + " "), out);
            }
        }
    }
}

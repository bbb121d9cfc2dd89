package root;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs a host script, one command a line, and gives back what the host printed.
 */
final class HostRun {
    static String run(String... _lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Host(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(new StringReader(String.join("\n", _lines)));
        return bytes.toString(StandardCharsets.UTF_8);
    }
}

package tamir.simpleaddons.fabric;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the Fabric host as an admin does, in a child JVM on the test class path, so the mixins apply. */
final class Host {
    private Host() {
    }

    /** Types the console lines (the end of input stops the server) and returns everything it printed. */
    static String run(Path dir, String lines, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.fabric.FabricLauncher", "--dir", dir.toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), UTF_8)) {
            w.write(lines);
        }
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertTrue(out.contains("Server stopped"), out);
        return out;
    }

    /** The text printed after the first {@code marker}. */
    static String after(String out, String marker) {
        int i = out.indexOf(marker);
        assertTrue(i >= 0, "no '" + marker + "' in:\n" + out);
        return out.substring(i + marker.length());
    }

    /** The {@code n}-th screen printed by {@code look} (0 is the first): its title line and slot lines. */
    static String screen(String out, int n) {
        String[] parts = out.split("(?=\\[screen )");
        int seen = -1;
        for (String part : parts) {
            if (part.startsWith("[screen ") && ++seen == n) {
                StringBuilder b = new StringBuilder();
                for (String line : part.split("\n")) {
                    if (b.length() > 0 && !line.startsWith("  ")) break;
                    b.append(line).append('\n');
                }
                return b.toString();
            }
        }
        throw new AssertionError("no screen " + n + " in:\n" + out);
    }

    static String config(Path dir) throws Exception {
        return Files.readString(dir.resolve("config/simpleaddons/config.json"));
    }
}

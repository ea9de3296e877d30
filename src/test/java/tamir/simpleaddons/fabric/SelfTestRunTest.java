package tamir.simpleaddons.fabric;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-game self-test, started through the launcher as the README says, runs every step, reports and stops the server. */
class SelfTestRunTest {
    @TempDir
    Path dir;

    @Test
    void selfTestRunsEveryStepAndStopsTheServer() throws Exception {
        Path log = dir.resolve("server.log");
        // The server folder is also the working directory, where the report is written; the console stays open.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsimpleaddons.selftest=true", "-cp", System.getProperty("java.class.path"),
                "host.fabric.FabricLauncher", "--dir", dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean stopped = p.waitFor(7, TimeUnit.MINUTES);
        p.getOutputStream().close();
        if (!stopped) p.destroyForcibly();
        String out = Files.readString(log, UTF_8);
        assertTrue(stopped && out.contains("Server stopped"), out);
        List<String> report = Files.readAllLines(dir.resolve("simpleaddons-selftest.txt"), UTF_8);
        String last = report.get(report.size() - 1);
        assertTrue(last.matches("SELFTEST RESULT: [1-9]\\d* passed, 0 failed"), String.join("\n", report));
    }
}

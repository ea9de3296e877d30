package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Economy analysis, the emerald rate across a restart and Simple Eco saves coalesced by SchoolEcoMixin. */
class EconomyTest {
    @TempDir
    Path dir;

    @Test
    void analysisSetsTheRateTellsAdminsAndTheRateSurvivesARestart() throws Exception {
        String out = Host.run(dir, "join Alice op\nwait 3\nas Alice sa\nclick Alice 37\nwait 1\n");
        Matcher m = Pattern.compile("\\[chat Alice\\] \\[Simple Eco Addons\\] Villager prices updated: 1 emerald = \\$(\\d+) \\(was \\$100\\)")
                .matcher(out);
        assertTrue(m.find(), out);
        long rate = Long.parseLong(m.group(1));
        assertTrue(rate >= 1 && rate < 100, out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Analysis done: "), out);
        String again = Host.run(dir, "sa\n");
        assertTrue(Host.after(again, "Done (").contains("1 emerald = $" + rate + "\n"), again);
    }

    @Test
    void coalescedSimpleEcoSavesAreFlushedOnStop() throws Exception {
        // The Modules page switch; Bob's join and the two quits are Simple Eco writes that wait for the flush.
        String out = Host.run(dir, "join Alice op\nas Alice sa\nclick Alice 28\nclick Alice 33\nclose Alice\njoin Bob\nquit Bob\n"
                + "quit Alice\nwait 2\nsa status\n");
        assertTrue(out.contains("Database Optimizer: 3 Simple Eco writes coalesced into 0 flushes"), out);
        assertTrue(Files.readString(dir.resolve("world/schooleco.json")).contains("\"Bob\""), out);
    }
}

/*
 * Checks the optimizer in manual mode. MANUAL opens the Optimization page and selects manual mode,
 * and each click on 21 then changes the level. Effects are read from the console lines printed
 * when distances change, from "entities" (AI counts and item stacks), from "hoppers" (cooldowns)
 * and from the Warnings page.
 */
package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The optimizer's levels in manual mode, set from the Optimization page. Alice is entity 1. */
class OptimizerTest {
    @TempDir
    Path dir;

    /**
     * Opens the panel, goes to the Optimization page (14) and switches the mode (20), after which
     * slot 21 steps the level.
     */
    private static final String MANUAL = "as Alice sa\nclick Alice 14\nclick Alice 20\n";

    @Test
    void levelsStepDistancesDownAndLevelZeroAndOffRestoreThem() throws Exception {
        // Only the order of messages is checked: the simulation distance drops first, the view
        // distance drops later, both are restored when the level returns to 0, and after a later
        // drop "sa off" restores the view distance once more.
        String out = Host.run(dir, "join Alice op\n" + MANUAL + "click Alice 21\nclick Alice 21\nclick Alice 21\nwait 2\n"
                + "click Alice 21\nwait 2\nclick Alice 21\nwait 2\nclick Alice 21\nclick Alice 21\nclick Alice 21\nclick Alice 21\n"
                + "wait 2\nsa off\nwait 2\n");
        String level3 = Host.after(out, "Chunk Optimizer: simulation distance 10 -> 8");
        assertTrue(Host.after(level3, "Chunk Optimizer: simulation distance 8 -> 6").contains("Network Optimizer: view distance 10 -> 8"), out);
        String level0 = Host.after(level3, "Network Optimizer: view distance 10 -> 8");
        assertTrue(level0.contains("Chunk Optimizer: simulation distance restored to 10."), out);
        assertTrue(level0.contains("Network Optimizer: view distance restored to 10."), out);
        // The text after the second view-distance drop and the OFF notice must contain the restore
        // caused by "sa off".
        String off = Host.after(Host.after(level0, "view distance 10 -> 8"), "Simple Eco Addons is OFF");
        assertTrue(off.contains("Network Optimizer: view distance restored to 10."), out);
    }

    @Test
    void aiIsSkippedExceptForProtectedMobsAndIdleHoppersBackOff() throws Exception {
        // Ids: far zombie 2 at 60 8, zombie 3 at 60 20 named Rex, cow 4 near at 10 8; the hopper
        // at 40 40 stays empty.
        String out = Host.run(dir, "join Alice op\nspawn zombie 1 60 8\nspawn zombie 1 60 20\nname 3 Rex\nspawn cow 1 10 8\n"
                + "hopper 40 40\n" + MANUAL + "click Alice 21\nclick Alice 21\nclick Alice 21\nclose Alice\nwait 4\n"
                + "entities\nhoppers\nwait 0.6\nhoppers\nwait 0.6\nhoppers\n");
        long far = ai(out, 2);
        long named = ai(out, 3);
        long near = ai(out, 4);
        // The far zombie's AI count must be under half of both the named zombie's and the near
        // cow's count.
        assertTrue(far * 2 < named && far * 2 < near, far + " / " + named + " / " + near);
        // Cooldown of the empty hopper, printed three times 0.6 s apart; the largest reading must
        // exceed 8.
        Matcher m = Pattern.compile("hopper at 40 64 40: 0 items, cooldown (-?\\d+)").matcher(out);
        int highest = -1;
        while (m.find()) highest = Math.max(highest, Integer.parseInt(m.group(1)));
        assertTrue(highest > 8, out);
    }

    /**
     * AI count of the first listed entity with this id.
     */
    private static long ai(String out, int id) {
        Matcher m = Pattern.compile("entity " + id + " minecraft:\\w+ at .* ai (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Long.parseLong(m.group(1));
    }

    @Test
    void itemsMergeAndCrowdedOrBusyChunksAreWarnedAbout() throws Exception {
        String out = Host.run(dir, "join Alice op\nspawn cobblestone 8 20.5 20.5\nspawn cow 200 40 40\nupdates 100 100 20000\n"
                + MANUAL + "click Alice 21\nclick Alice 45\nwait 7\nlook Alice\nentities\nclick Alice 30\nlook Alice\n");
        // Every listed cobblestone stack is summed; all 8 items must remain, but in fewer than 8
        // entities.
        Matcher m = Pattern.compile("minecraft:item at .* item minecraft:cobblestone x(\\d+)").matcher(out);
        int stacks = 0;
        int total = 0;
        while (m.find()) {
            stacks++;
            total += Integer.parseInt(m.group(1));
        }
        assertEquals(8, total, out);
        assertTrue(stacks < 8, out);
        // The Warnings bell on the main page must show a count of at least 1.
        assertTrue(Host.screen(out, 0).matches("(?s).*30: minecraft:bell x1 \"Warnings \\([1-9]\\d*\\)\".*"), Host.screen(out, 0));
        // Block updates reach the scan through RedstoneUpdateMixin.
        assertTrue(Host.screen(out, 1).contains("Chunk 6, 6 (overworld) is a redstone | hotspot (20,000 block updates/s"), out);
        // Block 40 40 lies in chunk 2, 2 (40 / 16 = 2), where the 200 cows stand; block 100 100
        // gives chunk 6, 6 for the block updates.
        assertTrue(Host.screen(out, 1).contains("Chunk 2, 2 (overworld)"), out);
    }
}

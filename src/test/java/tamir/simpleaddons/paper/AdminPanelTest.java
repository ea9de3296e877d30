/*
 * Checks the Paper plugin's admin panel through a Host kept open across calls. panel(dir) joins
 * Admin as op and opens the panel, and each h.run sends console lines and returns what they
 * printed. Settings are read back by parsing plugins/SimpleAddons/config.json into AddonConfig
 * with Json.GSON, so toggles are checked in the saved file rather than only on screen. Each test
 * closes its host through try-with-resources.
 */
package tamir.simpleaddons.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.util.Json;

/** The admin panel, opened and clicked by an op player on the stand-in Paper server. */
class AdminPanelTest {

    private static Path config(Path dir) {
        return dir.resolve("plugins/SimpleAddons/config.json");
    }

    /**
     * Parses the saved file so tests can check fields such as features.moneyOnlyVillagers
     * directly.
     */
    private static AddonConfig saved(Path dir) throws Exception {
        return Json.GSON.fromJson(Files.readString(config(dir)), AddonConfig.class);
    }

    /**
     * Leaves Admin on the panel's main page; callers must close the returned host.
     */
    private static Host panel(Path dir) throws Exception {
        Host h = new Host(dir, true);
        h.run("join Admin op", "as Admin simpleaddons");
        return h;
    }

    @Test
    void everyPageOpensAndShowsItsValues(@TempDir Path dir) throws Exception {
        try (Host h = panel(dir)) {
            // Each row holds a main-panel slot, the title of the page it opens and one item line
            // that page must show.
            String[][] pages = {
                {"6", "Simple Eco Addons Status", "21: gold_block x1 \"Keeper's money (treasury): $0\""},
                {"10", "Economy Dashboard", "31: emerald x1 \"Emerald rate: $"},
                {"12", "Villager Balancing", "13: paper x1 \"Min / Max rate: $1 / $1,000,000\""},
                {"14", "Server Optimization", "20: lever x1 \"Mode: AUTO\""},
                {"16", "Server Keeper", "12: gray_dye x1 \"Keeper enabled: OFF\""},
                {"28", "Optimization Modules", "31: brush x1 \"Smart Cleanup: OFF\""},
                {"30", "Warnings", "22: lime_dye x1 \"No warnings\""},
                {"32", "Treasury", "13: comparator x1 \"Mode: UNLIMITED\""},
                {"34", "Trade Log", "22: paper x1 \"No money trades yet\""},
            };
            assertTrue(h.run("look Admin").contains("Screen of Admin: Simple Eco Addons\n  4: nether_star"));
            for (String[] p : pages) {
                String out = h.run("click Admin " + p[0], "look Admin");
                assertTrue(out.contains("Screen of Admin: " + p[1] + "\n"), out);
                assertTrue(out.contains(p[2]), out);
                // Back (45) must return to the main page before the next row clicks its slot,
                // since every row's slot is a main-page slot.
                assertTrue(h.run("click Admin 45", "look Admin").contains("Screen of Admin: Simple Eco Addons\n"));
            }
            h.run("click Admin 49");
            assertEquals("Admin has no screen open", h.run("look Admin"));
        }
    }

    @Test
    void togglesFlipAndAreSaved(@TempDir Path dir) throws Exception {
        try (Host h = panel(dir)) {
            assertTrue(h.run("click Admin 20", "look Admin").contains("\"Money-Only Villagers: ON\""));
            assertTrue(saved(dir).features.moneyOnlyVillagers);
            // Slot 28 opens the Modules page and 31 there flips Smart Cleanup, which is saved both
            // as cleanup.enabled and as the "cleanup" entry of the modules map.
            assertTrue(h.run("click Admin 28", "click Admin 31", "look Admin").contains("\"Smart Cleanup: ON\""));
            assertTrue(saved(dir).optimizer.cleanup.enabled);
            assertTrue(saved(dir).optimizer.modules.get("cleanup"));
            // Back, then the Keeper page (16), where 21 sets loadChunks.
            h.run("click Admin 45", "click Admin 16", "click Admin 21");
            assertTrue(saved(dir).keeper.loadChunks);
        }
    }

    @Test
    void plusAndMinusFivePercentMoveTheRate(@TempDir Path dir) throws Exception {
        // No analysis that could move the rate meanwhile.
        Host.config(dir, c -> c.features.economyAnalysis = false);
        try (Host h = panel(dir)) {
            h.run("click Admin 12");
            // On the Balancing page (12), two +5% clicks (11) take the rate to $110, and one -5%
            // click (12) then gives $105.
            String out = h.run("click Admin 11", "click Admin 11", "look Admin");
            assertTrue(out.contains("[chat Admin] [Simple Eco Addons] Emerald rate: $110."), out);
            assertTrue(out.contains("10: emerald x1 \"Emerald rate: $110 per emerald\""), out);
            assertTrue(h.run("click Admin 12").contains("Emerald rate: $105."));
        }
    }

    @Test
    void analysisCleanupAndReloadButtons(@TempDir Path dir) throws Exception {
        try (Host h = panel(dir)) {
            String out = h.run("click Admin 37", "wait 1");
            assertTrue(out.contains("Analyzing 1 Simple Eco accounts..."), out);
            assertTrue(out.contains("Analysis done: "), out);
            out = h.run("click Admin 39", "wait 1");
            // Button 39 may or may not change the rate, so either reply is accepted.
            assertTrue(out.contains("Rate stays $") || out.contains("Rate now $"), out);
            assertTrue(h.run("click Admin 41").contains(
                    "Smart Cleanup removed 0 item entities (0 items) and 0 arrows; kept 0."));
            // Raises minMoneyPerEmerald from 1 to 3 by text replacement, which only matches the
            // exact saved form with a trailing comma; the reload button (43) must then show $3 on
            // the Balancing page.
            Files.writeString(config(dir), Files.readString(config(dir)).replace("\"minMoneyPerEmerald\": 1,", "\"minMoneyPerEmerald\": 3,"));
            out = h.run("click Admin 43", "click Admin 12", "look Admin");
            assertTrue(out.contains("Configuration reloaded."), out);
            assertTrue(out.contains("\"Min / Max rate: $3 / $1,000,000\""), out);
        }
    }

    @Test
    void turnOffAndOnFromThePanel(@TempDir Path dir) throws Exception {
        try (Host h = panel(dir)) {
            // Slot 8 turns the add-on off; on the main page, 22 then turns it back on and 8 shows
            // the OFF button again.
            String out = h.run("click Admin 8", "look Admin");
            assertTrue(out.contains("4: nether_star x1 \"Simple Eco Addons: OFF\""), out);
            assertFalse(saved(dir).enabled);
            out = h.run("click Admin 22", "look Admin");
            assertTrue(out.contains("Simple Eco Addons is ON (turned on by Admin)"), out);
            assertTrue(out.contains("8: red_concrete x1 \"Turn Simple Eco Addons OFF\""), out);
            assertTrue(saved(dir).enabled);
        }
    }

    @Test
    void aClickOfSomeoneNoLongerAdminClosesThePanel(@TempDir Path dir) throws Exception {
        try (Host h = panel(dir)) {
            // After the deop, the click on 20 must close the panel instead of toggling, so the
            // last output line reports no screen and moneyOnlyVillagers stays false.
            assertEquals("Admin has no screen open", h.run("deop Admin", "click Admin 20", "look Admin")
                    .lines().reduce((a, b) -> b).orElse(""));
            assertFalse(saved(dir).features.moneyOnlyVillagers);
        }
    }

    @Test
    void livePagesRefresh(@TempDir Path dir) throws Exception {
        try (Host h = panel(dir)) {
            // The Status page (6) stays open while the console turns the add-on off; it still
            // shows ON right away and shows OFF only on a look after six seconds.
            h.run("click Admin 6", "simpleaddons off");
            assertTrue(h.run("look Admin").contains("\"Simple Eco Addons: ON\""));
            assertTrue(h.run("wait 6", "look Admin").contains("\"Simple Eco Addons: OFF\""));
        }
    }
}

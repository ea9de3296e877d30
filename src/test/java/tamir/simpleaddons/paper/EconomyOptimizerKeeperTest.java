/*
 * Drives a Paper server running the add-on through console lines and checks the printed output,
 * chat lines, world summaries and saved files. A test that needs non-default settings writes
 * config.json before it starts the server. Every test uses its own temporary directory, so no
 * state carries from one test to the next. The second argument to Host chooses whether Simple Eco
 * is present. The tests cover the economy analysis and emerald rate, saving data, the TPS and MSPT
 * monitor, the manual optimizer levels, the redstone throttle, chunk warnings, Smart Cleanup and
 * the Server Keeper.
 */
package tamir.simpleaddons.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Economy tasks, the optimizer, Smart Cleanup and the Keeper on the stand-in Paper server. */
class EconomyOptimizerKeeperTest {

    /**
     * Console lines that open the panel as Admin and click slot 14; after them the panel shows the
     * TPS and MSPT readouts and takes the manual level clicks used below.
     */
    private static final String OPTIMIZATION = "as Admin simpleaddons\nclick Admin 14";

    /**
     * Joins the arguments and splits them again on newlines, so a multi-line constant such as
     * OPTIMIZATION can sit among single lines in one run call.
     */
    private static String[] lines(String... s) {
        return String.join("\n", s).split("\n");
    }

    @Test
    void analysisReadsSimpleEcoBalances(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, true)) {
            h.run("join Admin op", "join Alex", "join Bea", "money Alex 5000", "money Bea 20000");
            // Slot 37 leads to the analysis, and wait 1 gives it time to read the balances before
            // slot 10 is clicked and the screen is looked at.
            String out = h.run("as Admin simpleaddons", "click Admin 37", "wait 1", "click Admin 10", "look Admin");
            assertTrue(out.contains("Analyzing 3 Simple Eco accounts..."), out);
            // Admin keeps the starting $1,000, so the three accounts add up to 1,000 + 5,000 +
            // 20,000 = $26,000.
            assertTrue(out.contains("\"Total Server Money: $26,000\""), out);
            assertTrue(out.contains("\"Richest Player: Bea — $20,000\""), out);
        }
    }

    @Test
    void theRateMovesWithinItsBoundsAndAdminsAreTold(@TempDir Path dir) throws Exception {
        // Lowering the floor to $50 lets the rate fall from the default $100 all the way to the
        // floor; wait 2 gives the optimizer time to move it.
        Host.config(dir, c -> c.pricing.minMoneyPerEmerald = 50);
        try (Host h = new Host(dir, true)) {
            String out = h.run("join Admin op", "join Alex", "wait 2");
            assertTrue(out.contains("[chat Admin] [Simple Eco Addons] Emerald rate $100 -> $50 per emerald (target $50)."), out);
            // Only operators are told of the change, so Alex must see nothing.
            assertFalse(out.contains("[chat Alex] [Simple Eco Addons] Emerald rate"), out);
        }
    }

    @Test
    void dataIsSavedEveryIntervalAndLoadedAfterARestart(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> {
            // With the analysis off, only the panel clicks change the rate.
            c.features.economyAnalysis = false;
            c.optimizer.database.addonSaveIntervalSeconds = 10;
        });
        Path data = dir.resolve("plugins/SimpleAddons/data/balancer.json");
        try (Host h = new Host(dir, true)) {
            // The two panel clicks leave the rate at $105, up from the default $100.
            h.run("join Admin op", "as Admin simpleaddons", "click Admin 12", "click Admin 11");
            // Right after the click the file must not hold 105 yet, which shows the write waits
            // for the interval.
            assertFalse(Files.exists(data) && Files.readString(data).contains("105"));
            // Twelve game seconds pass, more than the 10-second save interval.
            h.run("wait 12");
            assertTrue(Files.readString(data).contains("105"));
        }
        // A second server on the same directory must load the saved $105.
        try (Host h = new Host(dir, true)) {
            assertTrue(h.run("simpleaddons").contains("Emerald rate: $105 per emerald"));
        }
    }

    @Test
    void theMonitorSamplesTpsAndMspt(@TempDir Path dir) throws Exception {
        // Simple Eco is absent here, and the monitor still samples.
        try (Host h = new Host(dir, false)) {
            String out = h.run(lines("join Admin op", "wait 2", OPTIMIZATION, "look Admin"));
            // (?s) lets .* run across newlines; each readout has one decimal place.
            assertTrue(out.matches("(?s).*10: clock x1 \"TPS: \\d+\\.\\d\".*"), out);
            assertTrue(out.matches("(?s).*11: repeater x1 \"MSPT: \\d+\\.\\d ms\".*"), out);
        }
    }

    @Test
    void eachManualLevelAppliesItsPlanAndLevelZeroRestores(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, false)) {
            // The 200 zombies at block 100 land in chunk 6, 6, because 100 / 16 rounds down to 6.
            h.run(lines("spawn zombie 200 100 100", "spawn item 30 200 200", "join Admin op", OPTIMIZATION, "click Admin 20"));
            // Each click 21 moves to the next level and wraps round: levels 1 to 4, then 0. Level
            // 2 switches off AI for 100 of the 200 mobs. Level 3 switches it off for 150 and
            // lowers the simulation distance to 8. Level 4 also lowers the view distance to 8, and
            // level 0 puts back the defaults.
            String[] expect = {
                "simulation distance 10, view distance 10, 3 chunks, entities {item=1, zombie=200, player=1}, mobs with AI off 0",
                "simulation distance 10, view distance 10, 3 chunks, entities {item=1, zombie=200, player=1}, mobs with AI off 100",
                "simulation distance 8, view distance 10, 3 chunks, entities {item=1, zombie=200, player=1}, mobs with AI off 150",
                "simulation distance 6, view distance 8, 3 chunks, entities {item=1, zombie=200, player=1}, mobs with AI off 150",
                "simulation distance 10, view distance 10, 3 chunks, entities {item=1, zombie=200, player=1}, mobs with AI off 0"};
            for (String e : expect) {
                // wait 2 lets the new level take effect before the world summary is printed.
                String out = h.run("click Admin 21", "wait 2", "world");
                assertTrue(out.contains(e), out);
            }
        }
    }

    @Test
    void offAndStopRestoreTheWorld(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> {
            c.optimizer.mode = "MANUAL";
            c.optimizer.manualLevel = 4;
        });
        // Host is closed by hand, not in try-with-resources, so its whole output can still be read
        // after the stop.
        Host h = new Host(dir, false);
        String out = h.run("spawn zombie 20 100 100", "wait 2", "world", "simpleaddons off", "world", "simpleaddons on", "wait 2");
        // Level 4 switches off AI for 15 of the 20 zombies, the same three quarters as 150 of 200.
        assertTrue(out.contains("simulation distance 6, view distance 8, 2 chunks, entities {zombie=20}, mobs with AI off 15"), out);
        // After off, both distances are back to 10 and every mob has its AI again.
        assertTrue(out.contains("simulation distance 10, view distance 10, 2 chunks, entities {zombie=20}, mobs with AI off 0"), out);
        h.close();
        // Only the output after the last stop banner is checked. Turning the add-on on again
        // reapplied level 4, so the stop itself must restore both distances.
        String stop = h.all().substring(h.all().lastIndexOf("Stopping the server"));
        assertTrue(stop.contains("simulation distance restored to 10.") && stop.contains("view distance restored to 10."), stop);
    }

    @Test
    void mobsOfAChunkLoadedAfterTheRestoreAreReleased(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> {
            c.optimizer.mode = "MANUAL";
            c.optimizer.manualLevel = 2;
        });
        try (Host h = new Host(dir, false)) {
            // Chunk 6, 6 holds the 20 zombies. It is unloaded before off, so its 10 mobs held at
            // level 2 still have AI off after the restore.
            assertTrue(h.run("spawn zombie 20 100 100", "wait 2", "unload 6 6", "simpleaddons off", "world")
                    .contains("mobs with AI off 10"));
            // Loading the chunk again must release those mobs.
            assertTrue(h.run("load 6 6", "world").contains("mobs with AI off 0"));
        }
    }

    @Test
    void aRedstoneHotspotIsHeldBack(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> {
            c.optimizer.mode = "MANUAL";
            c.optimizer.manualLevel = 3;
            c.optimizer.redstone.throttleEnabled = true;
        });
        try (Host h = new Host(dir, false)) {
            // Level 3 with the throttle on holds back 2,250 of 3,000 changes at the hotspot, three
            // quarters of them.
            assertTrue(h.run("wait 2", "redstone 5 5 3000").contains("Redstone: 3000 power changes at 5 5, 2250 held back"));
        }
    }

    @Test
    void theChunkScanWarnsStaffOfCrowdedChunks(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, false)) {
            // The hoppers at block 300 fall in chunk 18, 18, since 300 / 16 = 18.75 rounds down;
            // the zombies fall in 6, 6.
            String out = h.run("spawn zombie 200 100 100", "hopper 300 300 70", "join Admin op", "join Alex", "wait 2");
            assertTrue(out.contains("[chat Admin] [Simple Eco Addons] Chunk 6, 6 (overworld) contains 200 entities"), out);
            assertTrue(out.contains("[chat Admin] [Simple Eco Addons] Chunk 18, 18 (overworld) is hopper-heavy (70 hoppers)."), out);
            // The warnings reach staff only, so Alex gets none.
            assertFalse(out.contains("[chat Alex] [Simple Eco Addons] Chunk"), out);
            // Click 30 lists the flagged chunks, one paper item per chunk, from slot 10 on.
            out = h.run("as Admin simpleaddons", "click Admin 30", "look Admin");
            assertTrue(out.contains("10: paper x1 \"Chunk 6, 6 (overworld)\""), out);
            assertTrue(out.contains("11: paper x1 \"Chunk 18, 18 (overworld)\""), out);
        }
    }

    @Test
    void smartCleanupFromThePanelKeepsNamedAndNearbyItems(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> c.optimizer.mode = "MANUAL"); // level 0 whatever the machine's load: no merging
        try (Host h = new Host(dir, false)) {
            // Six entities are kept: 2 named items and 1 named arrow count as important, and the 3
            // items at 2, 2 are near the players. The other 5 items and 4 arrows are removed.
            h.run("join Admin op", "join Alex", "spawn item 5 100 100", "spawn item 2 100 100 Lucky Stone",
                    "spawn item 3 2 2", "spawn arrow 4 100 100", "spawn arrow 1 100 100 Robin", "age 400");
            // The public announcement waits for the 30 s measurement of the effect when the monitor has samples.
            String out = h.run("as Admin simpleaddons", "click Admin 41", "world", "wait 170");
            assertTrue(out.contains("[chat Admin] [Simple Eco Addons] Smart Cleanup removed 5 item entities (5 items) and 4 arrows;"
                    + " kept 6. Kept because: "), out);
            assertTrue(out.contains("near player 3") && out.contains("important 3"), out);
            // The world summary runs before the long wait, so the removal has already happened; 2
            // + 3 items and the named arrow remain.
            assertTrue(out.contains("entities {item=5, arrow=1, player=2}"), out);
            // The public message reaches every player, Alex included, and counts 5 + 4 = 9
            // entities.
            assertTrue(out.contains("[chat Alex] [Simple Eco Addons] Optimization cleanup removed 9 abandoned entities"), out);
        }
    }

    @Test
    void aCleanupDryRunReportsWithoutRemoving(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> c.optimizer.mode = "MANUAL");
        try (Host h = new Host(dir, false)) {
            h.run("spawn item 5 100 100", "age 400");
            // The cleanup is called straight on the plugin with true for a dry run, and it counts
            // the 5 aged items it would remove.
            tamir.simpleaddons.core.optimize.CleanupReport dry = SimpleAddonsPlugin.get().cleanup().run(true, "test");
            assertTrue(dry.dryRun());
            assertEquals(5, dry.totalRemoved());
            // All five items must still be in the world.
            assertTrue(h.run("world").contains("item=5"));
        }
    }

    @Test
    void smartCleanupRunsByItselfFromItsLevel(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> {
            c.optimizer.mode = "MANUAL";
            c.optimizer.manualLevel = 2;
            c.optimizer.cleanup.enabled = true;
            // Cleanup is switched on both in its own section and in the module map.
            c.optimizer.modules.put("cleanup", true);
        });
        try (Host h = new Host(dir, false)) {
            // No player is online, so no item is kept for being nearby and none of the 7 items
            // survives.
            String out = h.run("spawn item 5 100 100", "spawn item 2 100 100", "age 400", "wait 2", "world");
            assertTrue(out.contains("Smart Cleanup (auto) removed"), out);
            assertFalse(out.contains("item="), out);
        }
    }

    @Test
    void moneyPaidToTheKeeperGoesToTheTreasury(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> c.keeper.enabled = true);
        try (Host h = new Host(dir, true)) {
            // wait 2 brings the Keeper online before the money arrives, and wait 6 gives the move
            // time to run.
            String out = h.run("wait 2", "money ServerKeeper 700", "wait 6", "simpleaddons");
            assertTrue(out.contains("Moved $700 paid to the Server Keeper into the treasury."), out);
            assertTrue(h.run("money ServerKeeper").contains("Balance of ServerKeeper: $700"));
        }
    }

    @Test
    void theKeepersJoinQuitAndDeathAreKeptFromPlayers(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, true)) {
            // The Keeper's join, death and quit go only to the console, with a note. Alex's own
            // death still reaches chat.
            String out = h.run("join Alex", "join ServerKeeper", "kill ServerKeeper", "quit ServerKeeper", "kill Alex");
            assertTrue(out.contains("ServerKeeper joined the game (Server Keeper: shown in the console only, hidden from players)"), out);
            assertTrue(out.contains("ServerKeeper left the game (Server Keeper: shown in the console only, hidden from players)"), out);
            assertFalse(out.contains("[chat Alex] ServerKeeper"), out);
            assertTrue(out.contains("[chat Alex] Alex died"), out);
        }
    }
}

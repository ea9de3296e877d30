/*
 * Starts the server with and without Simple Eco and checks the start messages and the default
 * config.json. It also checks the status readout, the on/off switch and whether it is saved, and
 * how the simpleaddons command refuses input and completes words. Further tests cover Simple Eco
 * being enabled and disabled while the server runs, and saving on stop. saved reads config.json
 * back through Json.GSON, so a test can check what the add-on wrote.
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

/** Start, the console command and Simple Eco coming and going, on the stand-in Paper server. */
class PaperServerStartTest {

    private static AddonConfig saved(Path dir) throws Exception {
        return Json.GSON.fromJson(Files.readString(dir.resolve("plugins/SimpleAddons/config.json")), AddonConfig.class);
    }

    @Test
    void startWritesTheDefaultsAndFindsSimpleEco(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, true)) {
            assertTrue(h.all().contains("Simple Eco Addons enabled (Simple Eco found)."));
            // Comparing both as JSON text checks that the written file matches the defaults field
            // for field.
            assertEquals(Json.GSON.toJson(AddonConfig.defaults()), Json.GSON.toJson(saved(dir)));
        }
    }

    @Test
    void withoutSimpleEcoTheOptimizerStillRuns(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, false)) {
            assertTrue(h.all().contains("Simple Eco not found - economy features are inert, the optimizer works"));
            // wait 3 lets the monitor gather TPS and MSPT samples for the status line.
            String out = h.run("wait 3", "simpleaddons status");
            assertTrue(out.contains("Simple Eco: not found (economy features inert)"), out);
            assertTrue(out.matches("(?s).*TPS \\d+\\.\\d \\| MSPT .*"), out);
        }
    }

    @Test
    void consoleStatusReadout(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, true)) {
            String out = h.run("simpleaddons");
            assertTrue(out.contains("Simple Eco Addons: ON"), out);
            assertTrue(out.contains("Emerald rate: $100 per emerald"), out);
            assertTrue(out.contains("Server Keeper ServerKeeper: Disabled"), out);
            // The bare command prints the same text as status.
            assertEquals(out, h.run("simpleaddons status"));
        }
    }

    @Test
    void onAndOffAreSavedAndToldToAdmins(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, true)) {
            String out = h.run("join Admin op", "join Alex", "simpleaddons off");
            assertTrue(out.contains("[chat Admin] [Simple Eco Addons] Simple Eco Addons is OFF (turned off by CONSOLE)."), out);
            assertFalse(out.contains("[chat Alex] [Simple Eco Addons]"), out);
            // The switch is written to config.json at once.
            assertFalse(saved(dir).enabled);
            // A second off is refused as already done, and ON is accepted in upper case.
            assertTrue(h.run("simpleaddons off").contains("Simple Eco Addons is already OFF."));
            assertTrue(h.run("simpleaddons ON").contains("Simple Eco Addons is ON (turned on by CONSOLE)"));
            assertTrue(saved(dir).enabled);
        }
    }

    @Test
    void unknownWordRefusalAndTabCompletion(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, true)) {
            assertTrue(h.run("simpleaddons reset").contains(
                    "Use /simpleaddons (panel), /simpleaddons status, or /simpleaddons on|off."));
            // Alex lacks the admin permission, so the command is refused and the saved switch
            // stays on.
            String out = h.run("join Alex", "as Alex simpleaddons off");
            assertTrue(out.contains("[chat Alex] [Simple Eco Addons] You need the simpleaddons.admin permission."), out);
            assertTrue(saved(dir).enabled);
            // Completions are filtered by the typed prefix, and an empty word lists all three.
            assertTrue(h.run("tab simpleaddons o").contains("Completions: on, off"));
            assertTrue(h.run("tab simpleaddons ").contains("Completions: on, off, status"));
            assertTrue(h.run("tab simpleaddons st").contains("Completions: status"));
        }
    }

    @Test
    void simpleEcoComingAndGoingSwitchesTheEconomy(@TempDir Path dir) throws Exception {
        try (Host h = new Host(dir, false)) {
            // Enabling Simple Eco after the start switches the economy on, and disabling it
            // switches the economy off again.
            String out = h.run("enable SimpleEco", "simpleaddons status");
            assertTrue(out.contains("Simple Eco enabled: economy features are active."), out);
            assertTrue(out.contains("Simple Eco: found"), out);
            out = h.run("disable SimpleEco", "simpleaddons status");
            assertTrue(out.contains("Simple Eco was disabled: economy features are inert until it is back."), out);
            assertTrue(out.contains("Simple Eco: not found"), out);
        }
    }

    @Test
    void stopDisablesAndSavesForTheNextStart(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> c.features.economyAnalysis = false);
        Host first = new Host(dir, true);
        // The clicks raise the rate to $105, and close stops the server, which must save the rate
        // for the next start.
        first.run("join Admin op", "as Admin simpleaddons", "click Admin 12", "click Admin 11");
        first.close();
        assertTrue(first.all().endsWith("Simple Eco Addons disabled; every optimizer change was restored.\nServer stopped"));
        try (Host h = new Host(dir, true)) {
            assertTrue(h.run("simpleaddons").contains("Emerald rate: $105 per emerald"));
        }
    }
}

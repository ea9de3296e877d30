/*
 * Checks the Fabric mod's lifecycle through Host.run: start-up output and the files it writes, and
 * the sa console command in its plain, status, on and off forms. It also covers what happens
 * without the Simple Eco companion (--no-schooleco) and what stop undoes and saves. Each test
 * starts one server whose console input ends after the given lines, so stop always follows the
 * last line.
 */
package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, the console command and stop of the Fabric mod on the stand-in server. */
class FabricHostTest {
    @TempDir
    Path dir;

    @Test
    void startWritesConfigAndDataAndSaysReady() throws Exception {
        String out = Host.run(dir, "wait 2\n");
        assertTrue(out.contains("Applied 16 mixins"), out);
        assertTrue(out.contains("Simple Eco Addons ready (ON). Simple Eco: found."), out);
        assertTrue(Files.isRegularFile(dir.resolve("config/simpleaddons/config.json")), out);
        assertTrue(Files.isRegularFile(dir.resolve("world/data/simpleaddons/balancer.json")), out);
    }

    @Test
    void withoutTheCompanionTheEconomyIsOff() throws Exception {
        String out = Host.run(dir, "sa\n", "--no-schooleco");
        assertTrue(out.contains("Simple Eco: not found (economy features off)"), out);
        assertTrue(out.contains("Simple Eco not found. Money-only villagers"), out);
    }

    @Test
    void consoleCommandSwitchesEverythingAndRefusesPlayers() throws Exception {
        // "sa off" is typed twice so the second reply can be checked, and Bob's sa is refused
        // because he is not an op. "simpleaddons" is the long name of the same command, and the
        // run ends on "off", so the saved config must hold enabled false.
        String out = Host.run(dir, "join Alice op\njoin Bob\nsa\nsa status\nsa off\nsa off\nas Bob sa\nsa on\nsimpleaddons\nsa off\n");
        assertTrue(Host.after(out, "Bob joined").contains("Simple Eco Addons: ON"), out);
        assertTrue(out.contains("In game: /sa opens the admin panel."), out);
        assertTrue(out.contains("In game: /simpleaddons opens the admin panel."), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Simple Eco Addons is OFF (turned off by Server)"), out);
        // Alice, an op, hears the OFF notice, while Bob does not.
        assertFalse(out.contains("[chat Bob] [Simple Eco Addons] Simple Eco Addons is OFF"), out);
        assertTrue(out.contains("Simple Eco Addons is already OFF."), out);
        assertTrue(out.contains("[chat Bob] Unknown or incomplete command"), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Simple Eco Addons is ON (turned on by Server)"), out);
        assertTrue(Host.config(dir).contains("\"enabled\": false"), Host.config(dir));
    }

    @Test
    void stopRestoresTheOptimizerLetsTheKeeperLeaveAndSaves() throws Exception {
        // Manual level 4 from the Optimization page, and the Keeper on from his page.
        String out = Host.run(dir, "join Alice op\nas Alice sa\nclick Alice 14\nclick Alice 20\n"
                + "click Alice 21\nclick Alice 21\nclick Alice 21\nclick Alice 21\nclick Alice 45\nclick Alice 16\nclick Alice 12\nwait 7\n");
        // The clicks on 21 raise the manual level step by step, and at the level reached the view
        // distance has dropped from 10 to 8.
        assertTrue(out.contains("Network Optimizer: view distance 10 -> 8"), out);
        // Stop messages are expected after the "Player list check" line, and the Keeper must leave
        // before "Stopping server" is printed.
        String stopping = Host.after(out, "Player list check");
        assertTrue(stopping.contains("Network Optimizer: view distance restored to 10."), out);
        assertTrue(stopping.contains("Server Keeper left: Server stopping"), out);
        assertTrue(Host.after(stopping, "Server Keeper left").contains("Stopping server"), out);
        assertTrue(Files.isRegularFile(dir.resolve("world/data/simpleaddons/treasury.json")), out);
    }
}

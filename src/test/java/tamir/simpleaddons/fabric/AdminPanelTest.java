/*
 * Drives the admin panel through Host.run. Each test types console lines that join an op, open the
 * panel with "as Alice sa", click slots and print screens with "look", and then checks the
 * returned output. Host.screen(out, n) picks the n-th printed screen in order, so each assertion's
 * index depends on how many "look" lines ran before it. Host.config reads the saved config file
 * after the server has stopped.
 */
package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin panel, opened and clicked as an operator does. */
class AdminPanelTest {
    /**
     * Server folder handed to the launcher as --dir; the config and world files each run writes
     * land here.
     */
    @TempDir
    Path dir;

    @Test
    void everyPageOpensWithItsValuesAndBackLeadsToTheMainPage() throws Exception {
        // Main-page slots of the nine sub-pages, in the same order as the titles below, so
        // buttons.get(i) opens the page printed as screen i + 1.
        List<Integer> buttons = List.of(6, 10, 12, 14, 16, 28, 30, 32, 34);
        StringBuilder lines = new StringBuilder("join Alice op\nwait 2\nas Alice sa\nlook Alice\n");
        // Only the page is looked at, not the main page after Back (slot 45), so the nine
        // sub-pages become screens 1 to 9 with screen 0 the first main page.
        for (int b : buttons) lines.append("click Alice ").append(b).append("\nlook Alice\nclick Alice 45\n");
        // The look after the loop prints the main page again (screen 10); slot 49 then closes the
        // panel, so the last look prints "none" (screen 11).
        String out = Host.run(dir, lines + "look Alice\nclick Alice 49\nlook Alice\n");
        assertTrue(Host.screen(out, 0).startsWith("[screen Alice] Simple Eco Addons\n"), out);
        assertTrue(Host.screen(out, 0).contains("4: minecraft:nether_star x1 \"Simple Eco Addons\" | Simple Eco connected | 1 emerald = $"), out);
        List<String> titles = List.of("Simple Eco Addons Status", "Economy Dashboard", "Villager Balancing", "Server Optimization",
                "Server Keeper", "Optimization Modules", "Warnings", "Treasury", "Trade Log");
        for (int i = 0; i < titles.size(); i++) {
            assertTrue(Host.screen(out, i + 1).startsWith("[screen Alice] " + titles.get(i) + "\n"), Host.screen(out, i + 1));
            assertTrue(Host.screen(out, i + 1).contains("45: minecraft:arrow x1 \"Back\""), Host.screen(out, i + 1));
        }
        // Screen 3 is the third button, 12 (Villager Balancing); screen 5 is the fifth, 16 (Server
        // Keeper).
        assertTrue(Host.screen(out, 3).contains("10: minecraft:emerald x1 \"1 emerald = $"), out);
        assertTrue(Host.screen(out, 5).contains("12: minecraft:gray_dye x1 \"Keeper enabled: OFF\""), out);
        assertTrue(Host.screen(out, 10).startsWith("[screen Alice] Simple Eco Addons\n"), out);
        assertEquals("[screen Alice] none\n", Host.screen(out, 11));
    }

    @Test
    void buttonsRunTheirJobsAndSaveTheirSettings() throws Exception {
        // Slot 22 flips Economy Analysis and 37, 39, 41 and 43 are action buttons whose chat
        // replies are checked below. On the Balancing page, 11 and then 12 move the rate up and
        // down. Slot 8 turns the add-on off, and 22, shown as "Turn ON" once it is off, turns it
        // back on.
        String out = Host.run(dir, "join Alice op\nwait 2\nas Alice sa\nclick Alice 22\nlook Alice\n"
                + "click Alice 37\nwait 1\nclick Alice 39\nwait 1\nclick Alice 41\nclick Alice 43\n"
                + "click Alice 12\nclick Alice 11\nclick Alice 12\nclick Alice 45\n"
                + "click Alice 8\nlook Alice\nclick Alice 22\nlook Alice\n");
        assertTrue(Host.screen(out, 0).contains("22: minecraft:gray_dye x1 \"Economy Analysis: OFF\""), out);
        assertTrue(Host.config(dir).contains("\"economyAnalysis\": false"), Host.config(dir));
        // Splitting on the marker gives one more piece than there are matches, hence the - 1; two
        // reports are expected even though the analysis switch was turned off first.
        assertEquals(2, out.split("\\[chat Alice\\] \\[Simple Eco Addons\\] Analysis done: ").length - 1, out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Smart Cleanup removed 0 entities, kept 0."), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Config reloaded."), out);
        // The first rate line follows the +5% click and the second the -5% click, so the first
        // must be larger; thousands commas are stripped before parsing, so "1,050" becomes 1050.
        Matcher m = Pattern.compile("\\[chat Alice\\] \\[Simple Eco Addons\\] 1 emerald = \\$([\\d,]+)\n").matcher(out);
        assertTrue(m.find(), out);
        long plus = Long.parseLong(m.group(1).replace(",", ""));
        assertTrue(m.find(), out);
        long minus = Long.parseLong(m.group(1).replace(",", ""));
        assertTrue(plus > minus, plus + " then " + minus);
        assertTrue(Host.screen(out, 1).contains("22: minecraft:lime_concrete x1 \"Turn Simple Eco Addons ON\""), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Simple Eco Addons is OFF (turned off by Alice)"), out);
        assertTrue(Host.screen(out, 2).startsWith("[screen Alice] Simple Eco Addons\n")
                && Host.screen(out, 2).contains("8: minecraft:red_concrete"), out);
    }

    @Test
    void shiftClickAndDragTakeNothingOut() throws Exception {
        // Slot 54 is the first player-inventory slot after the panel's slots, so the first click
        // there picks up the dirt and the second puts it back; the shift-click and both drags in
        // between must leave the nether star in slot 4.
        String out = Host.run(dir, "join Alice op\ngive Alice dirt 1\nas Alice sa\nclick Alice 19 shift\nclick Alice 54\n"
                + "click Alice 4 drag\nclick Alice 60 drag\nlook Alice\nclick Alice 54\nclose Alice\ninv Alice\n");
        String screen = Host.screen(out, 0);
        assertTrue(screen.contains("4: minecraft:nether_star"), screen);
        assertTrue(screen.contains("  cursor: minecraft:dirt x1"), screen);
        String inv = Host.after(out, "[inv Alice]");
        // Up to the next server log line the inventory holds only the dirt in slot 0, so nothing
        // from the panel reached it.
        assertEquals("\n  0: minecraft:dirt x1 \"Dirt\"\n", inv.substring(0, inv.indexOf("[Server thread]")), out);
        // The star line must never be directly followed by a cursor line, meaning the star never
        // sat on the cursor.
        assertFalse(out.contains("minecraft:nether_star x1 \"Simple Eco Addons\"\n  cursor"), out);
    }
}

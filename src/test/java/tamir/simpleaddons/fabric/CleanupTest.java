/*
 * Checks Smart Cleanup. Entities are spawned with console lines, named with "name", aged with
 * "sprint" and listed with "entities". The manual cleanup button and a later automatic run are
 * then compared against that list.
 */
package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Smart cleanup from the panel and on its own. Alice is entity 1; sprinting ages what lies on the ground. */
class CleanupTest {
    @TempDir
    Path dir;

    @Test
    void oldItemsAndArrowsGoWhileNamedAndNearOnesStay() throws Exception {
        // Ids follow spawn order after Alice: dirt 2 and 3, the diamond 4 (named), gravel 5 (near,
        // at 3 3), arrows 6 and 7 (7 named), and later dirt 8. Manual cleanup (41) removes 2, 3
        // and 6 and keeps 4, 5 and 7, giving "removed 3, kept 3". The later clicks switch Smart
        // Cleanup on from the Modules page and set a manual optimizer level, so entity 8 goes in
        // an automatic run.
        String out = Host.run(dir, "join Alice op\nspawn dirt 2 100 8\nspawn diamond 1 100 20\nname 4 Precious\n"
                + "spawn gravel 1 3 3\nspawn arrow 2 100 30\nname 7 Tell\nsprint 4000\n"
                + "as Alice sa\nclick Alice 41\nentities\n"
                + "spawn dirt 1 100 40\nsprint 4000\nclick Alice 28\nclick Alice 31\nclick Alice 45\nclick Alice 14\nclick Alice 20\n"
                + "click Alice 21\nclick Alice 21\nwait 2\nentities\n");
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Smart Cleanup removed 3 entities, kept 3."), out);
        String afterPanel = Host.after(out, "Smart Cleanup removed");
        // The list printed by the first "entities" ends where the next spawn prints "spawned".
        String list = afterPanel.substring(0, afterPanel.indexOf("spawned"));
        assertFalse(list.contains("minecraft:dirt"), list);
        assertTrue(list.contains("entity 4 minecraft:item") && list.contains("entity 5 minecraft:item"), list);
        assertTrue(list.contains("entity 7 minecraft:arrow") && !list.contains("entity 6 minecraft:arrow"), list);
        assertTrue(out.contains("Smart Cleanup (auto) removed 1"), out);
        assertFalse(Host.after(out, "Smart Cleanup (auto)").contains("entity 8 minecraft:item"), out);
    }
}

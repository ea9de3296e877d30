/*
 * Plays the player's side of money trading with villagers. It covers opening the screen, paging,
 * buying, shift-buying, selling, bartering and refused trades, and a price that changes before the
 * player's screen shows it. It also covers villagers that keep their own screen and releasing the
 * screen on close, quit or death. server writes the config and starts a server with Simple Eco.
 * farmer joins Alex and spawns a level 1 farmer, returning its id for the use, click and info
 * lines.
 */
package tamir.simpleaddons.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Money trading with villagers, as a player does it on the stand-in Paper server. */
class VillagerTradeTest {

    /** Money-only villagers on, no analysis (the rate stays $100 per emerald), player Alex, one farmer. */
    private static Host server(Path dir) throws Exception {
        Host.config(dir, c -> {
            c.features.moneyOnlyVillagers = true;
            c.features.economyAnalysis = false;
        });
        return new Host(dir, true);
    }

    private static String farmer(Host h) throws Exception {
        return Host.id(h.run("join Alex", "villager farmer 1"));
    }

    @Test
    void rightClickOpensTheMoneyScreen(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String out = h.run("use Alex " + farmer(h), "look Alex");
            // Slot 4 shows Alex's starting $1,000. The offers start at slot 10: a buy, a sell, a
            // buy that also needs an item, and a barter.
            assertTrue(out.contains("Screen of Alex: Farmer - Level 1\n  4: emerald x1 \"Your balance: $1,000\""), out);
            assertTrue(out.contains("10: bread x6 \"Bread\" | Price: $100 | Category: Very Cheap | Stock: 16/16"), out);
            assertTrue(out.contains("11: wheat x20 \"Wheat\" | Villager pays you: $100 | Wants: 20x Wheat"), out);
            assertTrue(out.contains("12: diamond_sword x1 \"Diamond Sword\" | Price: $1,260 | + 1x Book"), out);
            assertTrue(out.contains("13: stone x4 \"Stone\" | Costs: 8x Cobblestone"), out);
        }
    }

    @Test
    void manyOffersGoOnPages(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            // The trailing 30 gives the farmer enough offers to fill more than one page.
            String v = Host.id(h.run("join Alex", "villager farmer 1 30"));
            String out = h.run("use Alex " + v, "look Alex");
            // The first page runs to slot 43 with Next in slot 50. The second page ends at slot 13
            // and puts Previous in slot 48.
            assertTrue(out.contains("43: stone x4") && out.contains("50: arrow x1 \"Next\""), out);
            out = h.run("click Alex 50", "look Alex");
            assertTrue(out.contains("13: stone x4") && !out.contains("14: ") && out.contains("48: arrow x1 \"Previous\""), out);
            assertTrue(h.run("click Alex 48", "look Alex").contains("50: arrow x1 \"Next\""));
        }
    }

    @Test
    void aClickBuysOnceAndIsBookedInTreasuryAndTradeLog(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String v = farmer(h);
            // One plain click buys once: $1,000 - $100 = $900, with 1 of the 16 in stock used and
            // the trade statistic at 1.
            String out = h.run("op Alex", "use Alex " + v, "click Alex 10", "money Alex", "inv Alex", "info " + v);
            assertTrue(out.contains("Balance of Alex: $900"), out);
            assertTrue(out.contains("Inventory of Alex: 0: bread x6 (traded with villagers 1 times)"), out);
            assertTrue(out.contains("bread x6 used 1/16"), out);
            // Alex was made op, so these panel clicks reach the treasury total and the trade log.
            out = h.run("as Alex simpleaddons", "click Alex 32", "look Alex", "click Alex 45", "click Alex 34", "look Alex");
            assertTrue(out.contains("\"Total in: $100\""), out);
            assertTrue(out.contains("\"Alex bought 6x Bread for $100\""), out);
        }
    }

    @Test
    void shiftClickBuysUntilOutOfStock(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String v = farmer(h);
            // Shift-click buys the whole stock of 16: $5,000 - 16 × $100 = $3,400.
            String out = h.run("money Alex 5000", "use Alex " + v, "click Alex 10 shift", "money Alex", "info " + v, "look Alex");
            assertTrue(out.contains("Balance of Alex: $3,400"), out);
            assertTrue(out.contains("bread x6 used 16/16"), out);
            assertTrue(out.contains("\"Bread (out of stock)\""), out);
        }
    }

    @Test
    void sellingPaysAndTakesTheItems(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            // One sale takes 20 wheat for $100, leaving 50 - 20 = 30 wheat and $1,000 + $100 =
            // $1,100.
            String out = h.run("use Alex " + farmer(h), "give Alex wheat 50", "click Alex 11", "money Alex", "inv Alex");
            assertTrue(out.contains("Balance of Alex: $1,100"), out);
            assertTrue(out.contains("Inventory of Alex: 0: wheat x30 "), out);
        }
    }

    @Test
    void barterTradesItemsForItems(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            // Shift-click barters while the cobblestone lasts: 20 cobblestone pay for two trades
            // at 8 each, leaving 4, and give 2 × 4 = 8 stone. The money is untouched.
            String out = h.run("use Alex " + farmer(h), "give Alex cobblestone 20", "click Alex 13 shift", "money Alex", "inv Alex");
            assertTrue(out.contains("Balance of Alex: $1,000"), out);
            assertTrue(out.contains("Inventory of Alex: 0: cobblestone x4, 1: stone x8 "), out);
        }
    }

    @Test
    void refusedTradesTakeNothing(@TempDir Path dir) throws Exception {
        Host.config(dir, c -> {
            c.features.moneyOnlyVillagers = true;
            c.features.economyAnalysis = false;
            // The LIMITED treasury mode is what refuses to pay for the wheat sale below.
            c.treasury.mode = "LIMITED";
        });
        try (Host h = new Host(dir, true)) {
            String v = farmer(h);
            // Three trades are refused: $50 is short of the $100 bread, the treasury will not pay
            // for the wheat, and the sword needs a book Alex lacks.
            String out = h.run("money Alex 50", "use Alex " + v, "click Alex 10", "give Alex wheat 20", "click Alex 11",
                    "click Alex 12", "money Alex", "inv Alex");
            assertTrue(out.contains("[chat Alex] [Simple Eco Addons] Not enough money: this costs $100."), out);
            assertTrue(out.contains("[chat Alex] [Simple Eco Addons] The server treasury cannot pay for this right now."), out);
            assertTrue(out.contains("[chat Alex] [Simple Eco Addons] You need 1x Book."), out);
            assertTrue(out.contains("Balance of Alex: $50"), out);
            // Nothing was taken: the balance is still $50, all 20 wheat are kept and the statistic
            // is still 0.
            assertTrue(out.contains("Inventory of Alex: 0: wheat x20 (traded with villagers 0 times)"), out);
        }
    }

    @Test
    void aWorsePriceThanShownIsNotCharged(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String v = farmer(h);
            // Admin's panel is left on the rate clicks, and Alex's screen is opened at the old
            // $100 price.
            h.run("join Admin op", "as Admin simpleaddons", "click Admin 12", "use Alex " + v);
            // The rate goes up; Alex clicks before his screen is redrawn with the new price.
            String out = h.run("click Admin 11", "click Alex 10", "money Alex", "look Alex");
            // The click is refused rather than charged at the new $105.
            assertTrue(out.contains("[chat Alex] [Simple Eco Addons] The price just changed; nothing was charged."), out);
            assertTrue(out.contains("Balance of Alex: $1,000"), out);
            assertTrue(out.contains("Price: $105"), out);
        }
    }

    @Test
    void villagersThatAreNotForMoneyKeepTheVanillaScreen(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            h.run("join Alex");
            // A villager with no profession, a nitwit and a baby farmer open nothing for Alex.
            for (String kind : new String[] {"none 1", "nitwit 1", "farmer 1 baby"}) {
                String v = Host.id(h.run("villager " + kind));
                assertTrue(h.run("use Alex " + v).contains("right-clicked entity " + v + ": nothing happens"));
            }
            String v = Host.id(h.run("villager farmer 1"));
            // A name tag still works on a money villager: using it names the villager instead of
            // opening the screen.
            assertTrue(h.run("give Alex name_tag 1 Bob", "use Alex " + v).contains("Alex named entity " + v + " Bob"));
            String t = Host.id(h.run("trader"));
            assertEquals("Screen of Alex: Wandering Trader", h.run("use Alex " + t, "look Alex").lines().toList().get(0));
            // Admin's panel click 25 changes which screen the wandering trader opens.
            h.run("close Alex", "join Admin op", "as Admin simpleaddons", "click Admin 25", "close Admin");
            assertTrue(h.run("use Alex " + t, "look Alex").contains("Screen of Alex: Villager trades"));
        }
    }

    @Test
    void theVanillaMerchantScreenIsReplaced(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String v = farmer(h);
            // The vanilla trade command is routed to the money screen.
            String out = h.run("trade Alex " + v, "look Alex");
            assertFalse(out.contains("opened the vanilla trade screen"), out);
            assertTrue(out.contains("Screen of Alex: Farmer - Level 1"), out);
        }
    }

    @Test
    void closingQuittingOrDeathReleasesTheScreen(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String v = farmer(h);
            assertTrue(h.run("use Alex " + v, "info " + v).contains("trading with Alex"));
            assertTrue(h.run("close Alex", "info " + v).contains("trading with nobody"));
            // Quitting with the screen open must release the villager and bring the open-screen
            // count down to 0.
            h.run("use Alex " + v, "quit Alex");
            assertTrue(h.run("info " + v, "simpleaddons").contains("trading with nobody"));
            assertTrue(h.run("simpleaddons").contains("Open trade screens: 0"));
            // Killing the villager closes Alex's screen.
            String out = h.run("join Alex", "use Alex " + v, "kill " + v, "look Alex", "simpleaddons");
            assertTrue(out.contains("Alex has no screen open"), out);
            assertTrue(out.contains("Open trade screens: 0"), out);
        }
    }

    @Test
    void tradesGiveVillagerXpLevelAndTheStatistic(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String v = farmer(h);
            // With $1,000, shift-click buys 10 bread at $100 each; that gives the villager 20 xp,
            // 2 per trade, and adds 10 to the statistic.
            String out = h.run("use Alex " + v, "click Alex 10 shift", "info " + v, "inv Alex");
            assertTrue(out.contains("level 1, xp 20"), out);
            assertTrue(out.contains("(traded with villagers 10 times)"), out);
            assertTrue(h.run("wait 3", "info " + v).contains("level 1, xp 20"), "no level-up while the screen is open");
            // The level-up waits until the screen is closed; after that the villager reaches level
            // 2.
            assertTrue(h.run("close Alex", "wait 3", "info " + v).contains("level 2, xp 20"));
        }
    }
}

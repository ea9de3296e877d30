/*
 * Exercises money trading with villagers. SETUP spawns them and switches the feature on from the
 * panel; then "use" opens a villager, clicks on offer slots buy or sell, and "money" and "inv"
 * print the results. Prices are parsed from the first screen and reused to check chat lines and
 * balances, so the assertions hold whatever the current emerald rate is.
 */
package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Villagers trade for money through the money trade screen. Entity ids: Alice 1, Bob 2, the farmer 3, the nitwit 4. */
class MoneyTradingTest {
    @TempDir
    Path dir;

    /**
     * Bob joins without op, a level-1 farmer (3) and nitwit (4) are spawned, and Alice clicks
     * main-panel slot 20, which the trades below rely on, then waits three seconds.
     */
    private static final String SETUP = "join Alice op\njoin Bob\nvillager farmer 1\nvillager nitwit 1\n"
            + "as Alice sa\nclick Alice 20\nclose Alice\nwait 3\n";

    /**
     * Returns the first capture of regex as a number with thousands commas removed, so "$1,500"
     * gives 1500.
     */
    private static long money(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in:\n" + text);
        return Long.parseLong(m.group(1).replace(",", ""));
    }

    @Test
    void buyingAndSellingMoveMoneyItemsAndStock() throws Exception {
        // Bob's first use comes while Alice has the farmer open and must PASS; after she closes
        // it, his second use must SUCCEED. The shift-click on bread leads to a screen where bread
        // is out of stock, and panel slot 34 opens the Trade Log shown as screen 3.
        String out = Host.run(dir, SETUP + "use Alice 3\nlook Alice\nuse Bob 3\nclick Alice 11\nlook Alice\nmoney Alice\ninv Alice\n"
                + "give Alice wheat 20\nclick Alice 10\nmoney Alice\ninv Alice\nclick Alice 11 shift\nlook Alice\n"
                + "money Alice 0\nclick Alice 11\nclose Alice\nuse Bob 3\nclose Bob\n"
                + "as Alice sa\nclick Alice 34\nlook Alice\n");
        String first = Host.screen(out, 0);
        assertTrue(first.startsWith("[screen Alice] Farmer - Level 1\n"), first);
        assertTrue(first.contains("4: minecraft:emerald x1 \"Your balance: $1,000\""), first);
        long price = money(first, "11: minecraft:bread x6 \"Bread\" \\| Price: \\$([\\d,]+) ");
        long payout = money(first, "10: minecraft:wheat x20 \"Wheat\" \\| Villager pays you: \\$([\\d,]+) ");
        assertTrue(out.contains("[use Bob] PASS"), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Bought 6x Bread for $" + price + "."), out);
        assertTrue(Host.screen(out, 1).contains("Stock: 11/12"), Host.screen(out, 1));
        // The first balance line comes after the single bread purchase.
        assertEquals(1000 - price, money(out, "\\[money Alice\\] \\$([\\d,]+)"));
        assertTrue(Host.after(out, "[inv Alice]").startsWith("\n  0: minecraft:bread x6 \"Bread\"\n  stat minecraft:traded_with_villager 1\n"), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Sold 20x Wheat for $" + payout + "."), out);
        String sold = Host.after(out, "Sold 20x Wheat");
        // Balance after both trades: 1,000 minus the bread price plus the wheat payout.
        assertEquals(1000 - price + payout, money(sold, "\\[money Alice\\] \\$([\\d,]+)"));
        // No wheat in the first 80 characters of the inventory printed after the sale.
        assertTrue(!Host.after(sold, "[inv Alice]").substring(0, 80).contains("wheat"), sold);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Completed "), out);
        assertTrue(Host.screen(out, 2).contains("Bread (out of stock)\" | Price: $" + price), Host.screen(out, 2));
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Out of stock."), out);
        assertTrue(Host.after(out, "[money Alice] $0").contains("[use Bob] SUCCESS"), out);
        assertTrue(Host.screen(out, 3).contains("Alice bought 6x Bread"), Host.screen(out, 3));
    }

    @Test
    void barterTheTreasuryLimitAndARiseSinceTheScreenWasDrawn() throws Exception {
        // Carol's +5% on the Balancing page comes after Alice's screen was drawn, before it is redrawn.
        String out = Host.run(dir, SETUP + "villager cleric 1\ngive Alice gold_ingot 3\nuse Alice 5\nclick Alice 12\nclose Alice\n"
                + "as Alice sa\nclick Alice 32\nclick Alice 13\nclose Alice\ngive Alice wheat 20\nuse Alice 3\nclick Alice 10\n"
                + "join Carol op\nas Carol sa\nclick Carol 12\nclick Carol 11\nclick Alice 11\nmoney Alice\ninv Alice\n");
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Traded for 1x Blaze Powder."), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] The Server Keeper's treasury cannot pay right now."), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] The price changed to $"), out);
        assertTrue(out.contains("[money Alice] $1,000\n"), out);
        String inv = Host.after(out, "[inv Alice]");
        // The balance stays 1,000, the wheat is kept and no bread appears before the next server
        // log line: neither refused trade moved anything.
        assertTrue(inv.contains("minecraft:wheat x20") && !inv.substring(0, inv.indexOf("[Server")).contains("bread"), out);
    }

    @Test
    void aDragOrDoubleClickOverATradeButtonDoesNotTrade() throws Exception {
        String out = Host.run(dir, SETUP + "use Alice 3\nclick Alice 11 drag\nclick Alice 11 all\nmoney Alice\ninv Alice\n");
        assertFalse(out.contains("Bought"), out);
        assertTrue(out.contains("[money Alice] $1,000\n"), out);
    }

    @Test
    void tooLittleMoneyIsRefused() throws Exception {
        String out = Host.run(dir, SETUP + "money Alice 0\nuse Alice 3\nclick Alice 11\ninv Alice\n");
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Not enough money: this costs $"), out);
        // No slot line follows "[inv Alice]", so the refused purchase gave her nothing.
        assertFalse(Host.after(out, "[inv Alice]").startsWith("\n  "), out);
    }

    @Test
    void nitwitsBabiesSleepersNameTagsAndTradersWithTheirSwitchOffAreLeftToVanilla() throws Exception {
        // Four PASS results come from the nitwit (4), the jobless villager (6), the baby (7) and
        // the sleeper (8). Bob's name-tag use on the farmer succeeds without opening a screen. The
        // trader is entity 5, and slot 25 on the main panel is its switch.
        String out = Host.run(dir, SETUP + "use Alice 4\ngive Bob name_tag 1 Fred\nuse Bob 3\nlook Bob\nentities\n"
                + "trader\nas Alice sa\nclick Alice 25\nclose Alice\nuse Bob 5\nlook Bob\nvillager none 1\nuse Alice 6\n"
                + "villager farmer 1 baby\nuse Alice 7\nvillager farmer 1 asleep\nuse Alice 8\n");
        assertEquals(4, out.split("\\[use Alice\\] PASS").length - 1, out);
        assertTrue(out.contains("[use Bob] SUCCESS"), out);
        assertEquals("[screen Bob] none\n", Host.screen(out, 0));
        // With the wandering trader switch off, the trader's vanilla screen opens: no balance, no priced offers.
        assertEquals("[screen Bob] Wandering Trader\n", Host.screen(out, 1));
        assertTrue(out.contains("minecraft:villager at 2.5 64.0 2.5 ai "), out);
        assertTrue(Host.after(out, "minecraft:villager at").contains(" named \"Fred\"\n"), out);
    }

    @Test
    void withoutSimpleEcoThereIsAMessageAndNoTrade() throws Exception {
        // Without Simple Eco the use is CONSUMEd with a chat message and no screen opens.
        String out = Host.run(dir, SETUP + "use Alice 3\nlook Alice\n", "--no-schooleco");
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Villagers trade for money, but Simple Eco not found."), out);
        assertTrue(out.contains("[use Alice] CONSUME"), out);
        assertEquals("[screen Alice] none\n", Host.screen(out, 0));
    }
}

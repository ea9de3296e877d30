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

    private static final String SETUP = "join Alice op\njoin Bob\nvillager farmer 1\nvillager nitwit 1\n"
            + "as Alice sa\nclick Alice 20\nclose Alice\nwait 3\n";

    private static long money(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in:\n" + text);
        return Long.parseLong(m.group(1).replace(",", ""));
    }

    @Test
    void buyingAndSellingMoveMoneyItemsAndStock() throws Exception {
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
        assertEquals(1000 - price, money(out, "\\[money Alice\\] \\$([\\d,]+)"));
        assertTrue(Host.after(out, "[inv Alice]").startsWith("\n  0: minecraft:bread x6"), out);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Sold 20x Wheat for $" + payout + "."), out);
        String sold = Host.after(out, "Sold 20x Wheat");
        assertEquals(1000 - price + payout, money(sold, "\\[money Alice\\] \\$([\\d,]+)"));
        assertTrue(!Host.after(sold, "[inv Alice]").substring(0, 80).contains("wheat"), sold);
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Completed "), out);
        assertTrue(Host.screen(out, 2).contains("Bread (out of stock)\" | Price: $" + price), Host.screen(out, 2));
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Out of stock."), out);
        assertTrue(Host.after(out, "[money Alice] $0").contains("[use Bob] SUCCESS"), out);
        assertTrue(Host.screen(out, 3).contains("Alice bought 6x Bread"), Host.screen(out, 3));
    }

    @Test
    void tooLittleMoneyIsRefused() throws Exception {
        String out = Host.run(dir, SETUP + "money Alice 0\nuse Alice 3\nclick Alice 11\ninv Alice\n");
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Not enough money: this costs $"), out);
        assertFalse(Host.after(out, "[inv Alice]").startsWith("\n  "), out);
    }

    @Test
    void nitwitsAndNameTagsAreLeftToVanilla() throws Exception {
        String out = Host.run(dir, SETUP + "use Alice 4\ngive Bob name_tag 1 Fred\nuse Bob 3\nlook Bob\nentities\n");
        assertTrue(out.contains("[use Alice] PASS"), out);
        assertTrue(out.contains("[use Bob] SUCCESS"), out);
        assertEquals("[screen Bob] none\n", Host.screen(out, 0));
        assertTrue(out.contains("minecraft:villager at 2.5 64.0 2.5 ai "), out);
        assertTrue(Host.after(out, "minecraft:villager at").contains(" named \"Fred\"\n"), out);
    }

    @Test
    void withoutSimpleEcoThereIsAMessageAndNoTrade() throws Exception {
        String out = Host.run(dir, SETUP + "use Alice 3\nlook Alice\n", "--no-schooleco");
        assertTrue(out.contains("[chat Alice] [Simple Eco Addons] Villagers trade for money, but Simple Eco not found."), out);
        assertTrue(out.contains("[use Alice] CONSUME"), out);
        assertEquals("[screen Alice] none\n", Host.screen(out, 0));
    }
}

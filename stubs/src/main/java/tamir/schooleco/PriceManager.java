// Stand-in for the companion mod "schooleco": the sell price of every item.
package tamir.schooleco;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public final class PriceManager {
    private static final Map<String, Long> PRICES = Map.of(
            "diamond", 100L, "emerald", 50L, "gold_ingot", 20L, "iron_ingot", 8L,
            "netherite_ingot", 1000L, "netherite_block", 9000L, "gold_block", 180L, "iron_block", 72L);

    private PriceManager() {
    }

    /** A listed price, else one by rarity: every item sells for something. */
    public static long getPrice(Item item) {
        Long p = PRICES.get(BuiltInRegistries.ITEM.getKey(item).path());
        if (p != null) return p;
        return item.getRarity() == Rarity.COMMON ? 1L : 10L * (item.getRarity().ordinal() + 1);
    }
}

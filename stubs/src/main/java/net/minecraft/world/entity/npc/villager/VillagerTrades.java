// Stand-in for Minecraft's villager trade tables: a few plain offers per profession and level.
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Fixed offers with no random pick: every trade of a level is added, where Minecraft's villager
 * picks two of a level's listings at random.
 */
public final class VillagerTrades {
    /** One offer: cost A, optional cost B, result, max uses and villager experience. */
    record Trade(Item a, int aCount, Item b, int bCount, Item result, int resultCount, int maxUses, int xp) {
        MerchantOffer offer() {
            return new MerchantOffer(new ItemCost(a, aCount),
                    b == null ? Optional.empty() : Optional.of(new ItemCost(b, bCount)),
                    new ItemStack(result, resultCount), maxUses, xp);
        }
    }

    private static Trade sell(Item item, int count) {
        return new Trade(item, count, null, 0, Items.EMERALD, 1, 16, 2);
    }

    private static Trade buy(int emeralds, Item item, int count) {
        return new Trade(Items.EMERALD, emeralds, null, 0, item, count, 12, 1);
    }

    /** Per profession, the trades each level adds (index 0 is level 1). */
    private static final Map<ResourceKey<VillagerProfession>, List<List<Trade>>> TABLE = Map.of(
            VillagerProfession.FARMER, List.of(List.of(sell(Items.WHEAT, 20), buy(1, Items.BREAD, 6)),
                    List.of(sell(Items.POTATO, 26), sell(Items.CARROT, 22)), List.of(buy(3, Items.GOLDEN_APPLE, 1))),
            VillagerProfession.LIBRARIAN, List.of(List.of(sell(Items.PAPER, 24), buy(9, Items.BOOKSHELF, 1)),
                    List.of(sell(Items.BOOK, 4), buy(1, Items.GLASS, 4))),
            VillagerProfession.FLETCHER, List.of(List.of(sell(Items.STICK, 32), buy(1, Items.ARROW, 16)),
                    List.of(new Trade(Items.GRAVEL, 10, Items.EMERALD, 1, Items.FLINT, 10, 12, 5))),
            VillagerProfession.CLERIC, List.of(List.of(sell(Items.ROTTEN_FLESH, 32), buy(1, Items.REDSTONE, 2),
                    new Trade(Items.GOLD_INGOT, 3, null, 0, Items.BLAZE_POWDER, 1, 12, 10))),
            VillagerProfession.BUTCHER, List.of(List.of(sell(Items.CHICKEN, 14), buy(1, Items.COOKED_CHICKEN, 8))),
            VillagerProfession.TOOLSMITH, List.of(List.of(sell(Items.COAL, 15), buy(3, Items.IRON_AXE, 1))));

    /** What a wandering trader sells. */
    public static List<MerchantOffer> wanderingOffers() {
        // Always these two offers here, unlike Minecraft's wandering trader, whose stock is drawn
        // at random.
        return List.of(buy(1, Items.NAME_TAG, 1).offer(), buy(5, Items.GOLDEN_APPLE, 1).offer());
    }

    private VillagerTrades() {
    }

    static List<Trade> forLevel(ResourceKey<VillagerProfession> profession, int level) {
        List<List<Trade>> levels = TABLE.getOrDefault(profession, List.of());
        return level >= 1 && level <= levels.size() ? levels.get(level - 1) : List.of();
    }
}

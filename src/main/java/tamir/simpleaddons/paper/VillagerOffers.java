package tamir.simpleaddons.paper;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import tamir.simpleaddons.core.trade.OfferView;

/**
 * Merchant math for money trades: offer views, first-cost pricing with demand, special price,
 * reputation and Hero of the Village discounts, trading gossip and profession level checks.
 */
final class VillagerOffers {
  /** Experience needed to advance from each level, indexed by current level (1..4). */
  private static final int[] NEXT_LEVEL_XP = {0, 10, 70, 150, 250};

  /** Cap for the TRADING gossip value added by a trade. */
  private static final int TRADING_GOSSIP_MAX = 25;

  private VillagerOffers() {
  }

  /** Identifier string for an item the rest of the plugin uses as a key ({@code minecraft:air} for empty). */
  static String itemId(ItemStack s) {
    // The key is namespaced, as in "minecraft:stone".
    return s == null || s.getType().isAir() ? "minecraft:air" : s.getType().getKey().toString();
  }

  /** Display name for a stack as plain text, "?" when missing. */
  static String displayName(ItemStack s) {
    return s == null ? "?" : Texts.plain(s.effectiveName());
  }

  /** Builds the money view a {@link MoneyTradeMenu} renders, including villager discount math. */
  static OfferView view(int index, MerchantRecipe r, AbstractVillager merchant, Player player) {
    List<ItemStack> ingredients = r.getIngredients();
    ItemStack a = ingredients.isEmpty() ? null : ingredients.get(0);
    ItemStack b = ingredients.size() > 1 ? ingredients.get(1) : null;
    // Only the first cost gets discount math; the second cost and the result repeat their raw
    // amount.
    OfferView.Stack costA = empty(a) ? null
        : new OfferView.Stack(itemId(a), a.getAmount(),
            effectiveCostA(r, a, merchant, player), displayName(a));
    OfferView.Stack costB = empty(b) ? null
        : new OfferView.Stack(itemId(b), b.getAmount(), b.getAmount(), displayName(b));
    ItemStack res = r.getResult();
    OfferView.Stack result = new OfferView.Stack(itemId(res), res.getAmount(), res.getAmount(),
        displayName(res));
    return new OfferView(index, costA, costB, result, r.getUses(), r.getMaxUses(),
        r.getVillagerExperience());
  }

  /** A cost slot is empty when missing, air, or zero-sized. */
  private static boolean empty(ItemStack s) {
    return s == null || s.getType().isAir() || s.getAmount() <= 0;
  }

  /**
   * Cost of the first ingredient: base amount plus the demand bonus and the special price, with
   * the player's reputation and Hero of the Village discounts applied for villagers unless the
   * recipe ignores discounts. Clamped to 1..max stack size; 0 for a non-positive base amount.
   */
  static int effectiveCostA(MerchantRecipe r, ItemStack base, AbstractVillager merchant,
      Player player) {
    int count = base.getAmount();
    if (count <= 0) {
      return 0;
    }
    // Negative demand never lowers the price. count 10, demand 4, multiplier 0.05 gives floor(2.0)
    // = 2 extra.
    int demand = Math.max(0, (int) Math.floor(count * r.getDemand() * r.getPriceMultiplier()));
    int special = r.getSpecialPrice();
    if (merchant instanceof Villager v && player != null && !r.shouldIgnoreDiscounts()) {
      int rep = reputation(v, player.getUniqueId());
      if (rep != 0) {
        // Positive reputation lowers the price and negative raises it; rep 20 at multiplier 0.05
        // takes 1 off.
        special -= (int) Math.floor(rep * r.getPriceMultiplier());
      }
      PotionEffect hero = player.getPotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE);
      if (hero != null) {
        // Amplifier 0 gives 30% and each level adds 6.25%. With count 10 at amplifier 0,
        // floor(3.0) = 3 off; the discount is at least 1.
        double fraction = 0.30D + 0.0625D * hero.getAmplifier();
        int discount = (int) Math.floor(fraction * count);
        special -= Math.max(discount, 1);
      }
    }
    // The result is always 1..max stack size: 10 + 2 demand - 5 special gives 7.
    return Math.max(1, Math.min(base.getMaxStackSize(), count + demand + special));
  }

  /**
   * Weighted combination of the player's gossip values with this villager; 0 when unavailable.
   */
  static int reputation(Villager v, UUID player) {
    Reputation rep;
    try {
      // Any failure reading gossip counts as neutral reputation.
      rep = v.getReputation(player);
    } catch (Throwable t) {
      return 0;
    }
    if (rep == null) {
      return 0;
    }
    // Major gossip weighs five times minor; trading gossip counts once.
    return -5 * rep.getReputation(ReputationType.MAJOR_NEGATIVE)
        - rep.getReputation(ReputationType.MINOR_NEGATIVE)
        + rep.getReputation(ReputationType.MINOR_POSITIVE)
        + 5 * rep.getReputation(ReputationType.MAJOR_POSITIVE)
        + rep.getReputation(ReputationType.TRADING);
  }

  /** Adds +2 TRADING gossip for the player, capped at {@link #TRADING_GOSSIP_MAX}. */
  static void addTradeGossip(Villager v, UUID player) {
    try {
      Reputation rep = v.getReputation(player);
      if (rep == null) {
        // A player with no gossip yet starts from an empty record.
        rep = new Reputation();
      }
      int cur = rep.getReputation(ReputationType.TRADING);
      // A value already above the cap is kept, not lowered: 24 becomes 25, and 30 stays 30.
      int next = cur + 2 > TRADING_GOSSIP_MAX ? Math.max(TRADING_GOSSIP_MAX, cur) : cur + 2;
      rep.setReputation(ReputationType.TRADING, next);
      v.setReputation(player, rep);
    } catch (Throwable ignored) {
      // trading still works, only the gossip side effect is lost
    }
  }

  /** Whether enough XP has accumulated to level a profession one step (requires level bounds). */
  static boolean shouldIncreaseLevel(Villager v) {
    int level = v.getVillagerLevel();
    // Level 5 is the top and cannot advance. The array is indexed by the current level, so level 1
    // needs 10 XP and index 0 is never read.
    return level >= 1 && level < 5 && v.getVillagerExperience() >= NEXT_LEVEL_XP[level];
  }

  /** Profession key for stats rows; wandering traders report their own type. */
  static String profession(AbstractVillager merchant) {
    if (merchant instanceof Villager v) {
      // This is the key without its namespace.
      return v.getProfession().getKey().getKey();
    }
    return "wandering_trader";
  }

  /** Current trading level, 0 for wandering traders. */
  static int level(AbstractVillager merchant) {
    return merchant instanceof Villager v ? v.getVillagerLevel() : 0;
  }
}

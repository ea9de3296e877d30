package tamir.simpleaddons.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.OfferView;
import tamir.simpleaddons.core.trade.TradeRecord;

/**
 * The villager / wandering-trader UI.
 *
 * <p>One button per recipe, priced through the plugin's balancer. Clicking a
 * button quotes the deal again, checks that it is still the one shown at the
 * same or a better price, and settles buy, sell or barter deals here, including
 * the recipe's use count, villager experience and experience orbs.
 */
final class MoneyTradeMenu extends AddonMenu {
    private static final Random RANDOM = new Random();
    /** Most units a shift-click trades at once. */
    private static final int MAX_REPEATS = 64;

    private final AbstractVillager merchant;
    /**
     * The page persists across redraws and is clamped on each draw.
     */
    private int page;

    /** One rendered offer button: the recipe index, the price quoted at display
     *  time and a copy of the result shown, so a click can detect a change. */
    private record Shown(int index, MoneyOffer offer, ItemStack result) {}

    MoneyTradeMenu(SimpleAddonsPlugin plugin, Player viewer, AbstractVillager merchant) {
        super(plugin, viewer, title(merchant));
        this.merchant = merchant;
    }

    AbstractVillager merchant() {
        return merchant;
    }

    private static Component title(AbstractVillager v) {
        String t = v instanceof Villager vil
                ? Texts.prettyId(vil.getProfession().getKey().toString())
                + " - Level " + vil.getVillagerLevel()
                : "Wandering Trader";
        return Texts.text(t, NamedTextColor.DARK_GRAY);
    }

    @Override
    protected void draw() {
        set(4, balanceItem());
        button(49, Texts.item(Material.BARRIER, "Close", Texts.BAD, List.of()),
                c -> viewer.closeInventory());

        List<MerchantRecipe> recipes = merchant.getRecipes();
        int per = CONTENT_SLOTS.length;
        // Pages cover the recipe list, which can exceed the button slots.
        int pages = Math.max(1, (recipes.size() + per - 1) / per);
        // The recipe list can shrink between redraws, so the kept page is clamped back into range,
        // down to page 0 if needed.
        page = Math.max(0, Math.min(page, pages - 1));

        boolean details = plugin.config().pricing.showPricingDetails && plugin.isAdmin(viewer);
        // Every button in one draw is quoted at the same instant.
        long now = System.currentTimeMillis();
        int from = page * per;
        for (int i = from; i < Math.min(recipes.size(), from + per); i++) {
            MerchantRecipe r = recipes.get(i);
            OfferView view = VillagerOffers.view(i, r, merchant, viewer);
            MoneyOffer offer = plugin.balancer().quote(view, now);
            // The stored copy of the result is what a click later compares against the live
            // recipe.
            Shown shown = new Shown(i, offer, r.getResult().clone());
            button(CONTENT_SLOTS[i - from], display(r, view, offer, details), click -> trade(shown, click));
        }
        if (page > 0) button(48, Texts.item(Material.ARROW, "Previous", Texts.VALUE, List.of()),
                c -> { page--; redraw(); });
        if (page < pages - 1) button(50, Texts.item(Material.ARROW, "Next", Texts.VALUE, List.of()),
                c -> { page++; redraw(); });
    }

    private ItemStack balanceItem() {
        SimpleEcoBridge eco = plugin.eco();
        String bal = eco == null ? "Simple Eco not found"
                : plugin.money(eco.balance(viewer.getUniqueId()));
        return Texts.item(Material.EMERALD, "Your balance: " + bal, Texts.GOOD, List.of());
    }

    @Override
    void periodicRefresh() {
        set(4, balanceItem());
    }

    @Override
    void closed() {
        plugin.villagers().onMenuClosed(this);
    }

    /** Builds the button item for one deal, appending price, cost and stock lines to its lore. */
    private ItemStack display(MerchantRecipe r, OfferView view, MoneyOffer offer, boolean details) {
        List<Component> lore = new ArrayList<>();
        List<Cost> costs = costs(r, view);
        ItemStack item;
        switch (offer.kind()) {
            case BUY -> {
                item = r.getResult().clone();
                lore.add(Texts.text("Price: " + plugin.money(offer.money()), NamedTextColor.GOLD));
                for (Cost c : costs) {
                    lore.add(Texts.line("+ " + c.count() + "x " + VillagerOffers.displayName(c.template())));
                }
                lore.add(Texts.line("Category: " + offer.category()));
                lore.add(stockLine(view));
                lore.add(Texts.text("Click: buy once  •  Shift-click: buy max", NamedTextColor.YELLOW));
                if (details) {
                    lore.add(Texts.text(String.format(Locale.ROOT,
                            "Emeralds: base %d / now %d × rate %s × %.2f",
                            offer.baseEmeralds(), offer.effectiveEmeralds(),
                            plugin.money(offer.rateUsed()), offer.multiplier()),
                            NamedTextColor.DARK_GRAY));
                }
            }
            case SELL -> {
                // Show the item the villager wants; a barrier when it wants nothing.
                if (costs.isEmpty()) {
                    item = new ItemStack(Material.BARRIER);
                } else {
                    item = costs.get(0).template().clone();
                    // The preview amount is kept between 1 and the item's maximum stack size.
                    item.setAmount(Math.max(1, Math.min(costs.get(0).count(), item.getMaxStackSize())));
                }
                lore.add(Texts.text("Villager pays you: " + plugin.money(offer.money()), NamedTextColor.GOLD));
                lore.add(Texts.line("Wants: " + describe(costs)));
                lore.add(stockLine(view));
                lore.add(Texts.text("Click: sell once  •  Shift-click: sell max", NamedTextColor.YELLOW));
                if (details) {
                    lore.add(Texts.text(String.format(Locale.ROOT,
                            "Emeralds paid: %d × rate %s × %.2f",
                            offer.effectiveEmeralds(), plugin.money(offer.rateUsed()),
                            offer.multiplier()), NamedTextColor.DARK_GRAY));
                }
            }
            default -> { // BARTER: no money payout
                item = r.getResult().clone();
                lore.add(Texts.text("Costs: " + describe(costs), NamedTextColor.GOLD));
                lore.add(stockLine(view));
                lore.add(Texts.text("Click: trade once  •  Shift-click: trade max", NamedTextColor.YELLOW));
            }
        }
        if (view.outOfStock()) lore.add(Texts.text("Restocks at the villager's workstation", Texts.BAD));

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<Component> all = new ArrayList<>();
            // The item's own lore is kept, and the price lines follow it.
            List<Component> own = meta.hasLore() ? meta.lore() : null;
            if (own != null) all.addAll(own);
            all.addAll(lore);
            meta.lore(all);
            if (view.outOfStock()) {
                // The italic style is turned off because custom display names otherwise show in
                // italics.
                meta.displayName(item.effectiveName()
                        .decoration(TextDecoration.ITALIC, false)
                        .append(Component.text(" (out of stock)", NamedTextColor.RED)));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static Component stockLine(OfferView view) {
        return Texts.line("Stock: " + view.remainingUses() + "/" + view.maxUses());
    }

    /** A simple input cost. {@code template} is a single item of the needed
     *  kind, {@code count} how many of it the deal consumes. */
    private record Cost(ItemStack template, int count) {}

    private void trade(Shown shown, ClickType click) {
        // Only plain and shift left/right clicks trade; any other click type is ignored.
        if (click != ClickType.LEFT && click != ClickType.RIGHT
                && click != ClickType.SHIFT_LEFT && click != ClickType.SHIFT_RIGHT) return;
        long t0 = System.nanoTime();
        // Any failure is logged once and reported to the player rather than thrown out of the
        // click handler.
        try {
            settle(shown, click.isShiftClick());
        } catch (Throwable t) {
            plugin.failOnce("villager trade", t);
            fail("The trade failed; see the server log.");
        } finally {
            // The elapsed time is recorded even when the trade fails.
            plugin.monitor().addAddonNanos(System.nanoTime() - t0);
        }
    }

    /**
     * Re-quote and settle one click, provided the deal is still the one shown
     * and its price has not moved against the player.
     */
    private void settle(Shown shown, boolean max) {
        SimpleEcoBridge eco = plugin.eco();
        if (eco == null || !eco.available()) {
            fail("Simple Eco not found: money trades are unavailable."); return;
        }
        if (!merchant.isValid() || merchant.isDead() || !merchant.getWorld().equals(viewer.getWorld())
                || merchant.getLocation().distanceSquared(viewer.getLocation()) > 64) {
            fail("The villager is out of reach."); viewer.closeInventory(); return;
        }
        // The recipe slot no longer exists, so the menu is redrawn instead of trading.
        if (shown.index() >= merchant.getRecipeCount()) { redraw(); return; } // menu went stale
        MerchantRecipe r = merchant.getRecipe(shown.index());
        ItemStack result = r.getResult();
        // The recipe in this slot may have been replaced since the menu was drawn.
        if (!result.isSimilar(shown.result()) || result.getAmount() != shown.result().getAmount()) {
            redraw(); return;
        }
        long now = System.currentTimeMillis();
        OfferView view = VillagerOffers.view(shown.index(), r, merchant, viewer);
        MoneyOffer offer = plugin.balancer().quote(view, now);
        // A change of kind means a different deal from the one shown.
        if (offer.kind() != shown.offer().kind()) { redraw(); return; }
        // Re-price safety: never settle at a worse price than was shown. Pricing
        // that moved only in the player's favour is served at the latest price.
        boolean worse = offer.kind() == MoneyOffer.Kind.BUY
                ? offer.money() > shown.offer().money()
                : (offer.kind() == MoneyOffer.Kind.SELL && offer.money() < shown.offer().money());
        if (worse) {
            Texts.send(viewer, "The price just changed; nothing was charged. Check the new price.", Texts.WATCH);
            redraw(); return;
        }
        // An out-of-stock deal does nothing and shows no message.
        if (view.outOfStock()) return;
        List<Cost> costs = costs(r, view);
        // Sell and barter deals settle only through their item inputs, so a deal with none cannot
        // be done.
        if (offer.kind() != MoneyOffer.Kind.BUY && costs.isEmpty()) {
            fail("This trade cannot be done with money."); return;
        }

        // The unit count is capped by the click type and the remaining uses, then by how many full
        // sets of each cost the player holds. For example, needing 12 per unit with 40 held allows
        // 3. Math.max guards a zero count.
        int n = Math.min(max ? MAX_REPEATS : 1, view.remainingUses());
        for (Cost c : costs) {
            n = Math.min(n, count(c.template()) / Math.max(1, c.count()));
        }
        if (n <= 0) { fail("You need " + describe(costs) + "."); return; }

        switch (offer.kind()) {
            case BUY -> buy(r, shown.index(), view, offer, costs, n, eco, now);
            case SELL -> sell(r, shown.index(), offer, costs, n, eco, now);
            default -> barter(r, shown.index(), view, offer, costs, n, now);
        }
    }

    /** Buys as many units as the player can afford, up to {@code wanted}. The
     *  money is taken first and refunded if the item costs cannot be removed.
     *  Items that do not fit the inventory are dropped at the player's feet. */
    private void buy(MerchantRecipe r, int index, OfferView view, MoneyOffer offer,
                     List<Cost> costs, int wanted, SimpleEcoBridge eco, long now) {
        UUID id = viewer.getUniqueId();
        // The price is floored at 1, so the division by it is defined and no unit is free.
        long price = Math.max(1, offer.money());
        // Units are limited to what the balance covers; a balance of 250 at a price of 60 gives 4.
        int n = (int) Math.min(wanted, eco.balance(id) / price);
        if (n <= 0) { fail("Not enough money: this costs " + plugin.money(price) + "."); return; }
        // This rejects a price whose total would overflow a long.
        if (price > Long.MAX_VALUE / n) { fail("That price is too large."); return; }
        long total = price * n;
        // Money is taken before the items. Each later failure path restores the removed items and
        // refunds the same total.
        if (!eco.take(id, total)) { fail("Not enough money."); return; }

        // If the item costs are no longer all there, give back what was taken
        // and refund the money.
        List<ItemStack> removed = new ArrayList<>();
        try {
            if (!removeAll(costs, n, removed)) {
                restore(removed); eco.refund(id, total);
                fail("You no longer have " + describe(costs) + "; your money was refunded.");
                return;
            }
        } catch (RuntimeException e) {
            restore(removed); eco.refund(id, total);
            throw e;
        }

        ItemStack result = r.getResult();
        // Each unit is a separate clone of the result, so every stack given out is independent.
        for (int i = 0; i < n; i++) giveOrDrop(result.clone());
        // The result amount is per unit; 3 per trade over 4 trades records 12 units.
        int units = result.getAmount() * n;
        bookkeeping(r, index, n);
        plugin.balancer().recordBuy(new TradeRecord(now, id, viewer.getName(),
                view.result().itemId(), units, MoneyOffer.Kind.BUY, total,
                offer.rateUsed(), offer.category(),
                VillagerOffers.profession(merchant), VillagerOffers.level(merchant)));
        eco.recordPurchase(viewer, view.result().displayName(), units, total);
        success();
    }

    private void sell(MerchantRecipe r, int index, MoneyOffer offer, List<Cost> costs,
                      int wanted, SimpleEcoBridge eco, long now) {
        // The payout is floored at 1, matching the buy side.
        long payout = Math.max(1, offer.money());
        int n = wanted;
        while (n > 0 && (payout > Long.MAX_VALUE / n || !plugin.balancer().canPay(payout * n))) n--;
        if (n <= 0) { fail("The server treasury cannot pay for this right now."); return; }
        long total = payout * n;

        List<ItemStack> removed = new ArrayList<>();
        // Items are removed before paying, so a failed payment can hand them back.
        if (!removeAll(costs, n, removed)) {
            restore(removed);
            fail("You no longer have " + describe(costs) + ".");
            return;
        }
        // Costs is non-empty here because settle rejects sell deals that have no item inputs.
        Cost main = costs.get(0); // the first cost is the item being sold
        String soldId = VillagerOffers.itemId(main.template());
        int soldUnits = main.count() * n;
        if (!eco.paySale(viewer, VillagerOffers.displayName(main.template()), soldUnits, total)) {
            restore(removed);
            fail("The payment failed; your items were returned.");
            return;
        }

        bookkeeping(r, index, n);
        TradeRecord record = new TradeRecord(now, viewer.getUniqueId(), viewer.getName(),
                soldId, soldUnits, MoneyOffer.Kind.SELL, total, offer.rateUsed(),
                "-", VillagerOffers.profession(merchant), VillagerOffers.level(merchant));
        // The sale is recorded only after the player has been paid. A refusal here is only logged;
        // the payment stands.
        if (!plugin.balancer().recordSell(record, soldId, soldUnits)) {
            plugin.log().warn("The treasury declined a villager payout that was already paid (" + total + ").");
        }
        success();
    }

    private void barter(MerchantRecipe r, int index, OfferView view, MoneyOffer offer,
                        List<Cost> costs, int n, long now) {
        List<ItemStack> removed = new ArrayList<>();
        if (!removeAll(costs, n, removed)) {
            restore(removed);
            fail("You no longer have " + describe(costs) + ".");
            return;
        }
        ItemStack result = r.getResult();
        for (int i = 0; i < n; i++) giveOrDrop(result.clone());
        bookkeeping(r, index, n);
        plugin.balancer().recordBuy(new TradeRecord(now, viewer.getUniqueId(), viewer.getName(),
                view.result().itemId(), result.getAmount() * n, MoneyOffer.Kind.BARTER, 0,
                offer.rateUsed(), "-", VillagerOffers.profession(merchant), VillagerOffers.level(merchant)));
        success();
    }

    // ===== vanilla trade accounting =====

    /**
     * Apply each completed unit to the recipe — use count, villager experience,
     * trade statistic, reputation and the randomised experience-orb payout — and
     * write the recipe back to the merchant if its uses did not change there.
     */
    private void bookkeeping(MerchantRecipe r, int index, int n) {
        // Wandering traders are not Villagers, so they gain no experience, gossip or level-up.
        Villager vil = (merchant instanceof Villager v) ? v : null;
        // This is computed before the loop below changes r's use count.
        int expectedUses = r.getUses() + n;
        int orb = 0;
        boolean levelUp = false;
        for (int i = 0; i < n; i++) {
            r.setUses(r.getUses() + 1);
            // The orb bonus is 3 to 6 per unit, raised by 5 on a unit that triggers a level-up. It
            // is paid only for recipes that grant an experience reward.
            int bonus = 3 + RANDOM.nextInt(4);
            if (vil != null) {
                vil.setVillagerExperience(vil.getVillagerExperience() + r.getVillagerExperience());
                if (VillagerOffers.shouldIncreaseLevel(vil)) { bonus += 5; levelUp = true; }
            }
            if (r.hasExperienceReward()) orb += bonus;
            viewer.incrementStatistic(Statistic.TRADED_WITH_VILLAGER);
        }
        try {
            // If the merchant's recipe at this slot does not already show the new use count, r
            // replaces it.
            if (merchant.getRecipe(index).getUses() != expectedUses) merchant.setRecipe(index, r);
        } catch (IndexOutOfBoundsException ignored) {
            // The slot no longer exists; there is nothing to write back.
        }
        if (orb > 0) {
            int xp = orb;
            // All units' experience spawns as one orb, half a block above the merchant.
            Location at = merchant.getLocation().add(0, 0.5, 0);
            merchant.getWorld().spawn(at, ExperienceOrb.class, o -> o.setExperience(xp));
        }
        if (vil != null) {
            VillagerOffers.addTradeGossip(vil, viewer.getUniqueId());
            vil.playEffect(EntityEffect.VILLAGER_HAPPY);
            // The level-up itself is left to the villager manager.
            if (levelUp) plugin.villagers().markLevelUpPending(vil);
        }
    }

    /** The non-emerald inputs of a deal, taken from the recipe's ingredients
     *  and summed per similar item. */
    private static List<Cost> costs(MerchantRecipe r, OfferView view) {
        List<Cost> out = new ArrayList<>();
        List<ItemStack> ing = r.getIngredients();
        // Emerald inputs are left out because money stands in for them. The counts come from the
        // view; the ingredient list supplies only the item kind.
        if (view.costA() != null && !view.costA().isEmerald() && !view.costA().isEmpty() && !ing.isEmpty()) {
            add(out, ing.get(0), view.costA().effectiveCount());
        }
        // The second cost maps to the second ingredient, and only when the recipe has one.
        if (view.costB() != null && !view.costB().isEmerald() && !view.costB().isEmpty() && ing.size() > 1) {
            add(out, ing.get(1), view.costB().effectiveCount());
        }
        return out;
    }

    private static void add(List<Cost> costs, ItemStack template, int count) {
        for (int i = 0; i < costs.size(); i++) {
            // When both inputs are the same item, they merge into one cost with the summed count.
            if (costs.get(i).template().isSimilar(template)) {
                costs.set(i, new Cost(costs.get(i).template(), costs.get(i).count() + count));
                return;
            }
        }
        // Templates hold a single item; the needed amount lives in count.
        ItemStack t = template.clone(); t.setAmount(1);
        costs.add(new Cost(t, count));
    }

    private static String describe(List<Cost> costs) {
        if (costs.isEmpty()) return "nothing";
        List<String> parts = new ArrayList<>();
        for (Cost c : costs) parts.add(c.count() + "x " + VillagerOffers.displayName(c.template()));
        return String.join(" + ", parts);
    }

    private int count(ItemStack template) {
        int n = 0;
        // Only the storage contents are counted, which is the same scope that removeSimilar takes
        // from.
        for (ItemStack s : viewer.getInventory().getStorageContents()) {
            if (s != null && s.isSimilar(template)) n += s.getAmount();
        }
        return n;
    }

    /** Remove the combined cost; each removed amount is recorded in
     *  {@code removed} so a later failure can give it back. */
    private boolean removeAll(List<Cost> costs, int n, List<ItemStack> removed) {
        for (Cost c : costs) {
            int need = c.count() * n;
            // Each cost is checked again just before removal. If a later cost fails, the earlier
            // removals are already listed in removed for the caller to restore.
            if (count(c.template()) < need) return false;
            removeSimilar(c.template(), need);
            ItemStack r = c.template().clone(); r.setAmount(need);
            removed.add(r);
        }
        return true;
    }

    /** Remove {@code amount} of stock similar to {@code template}. The caller
     *  has already verified the full amount is present. */
    private void removeSimilar(ItemStack template, int amount) {
        PlayerInventory inv = viewer.getInventory();
        ItemStack[] storage = inv.getStorageContents();
        int left = amount;
        for (int i = 0; i < storage.length && left > 0; i++) {
            ItemStack s = storage[i];
            if (s == null || !s.isSimilar(template)) continue;
            int take = Math.min(left, s.getAmount());
            left -= take;
            // A slot that is fully used is cleared; otherwise the reduced stack is written back.
            if (take >= s.getAmount()) inv.setItem(i, null);
            else { s.setAmount(s.getAmount() - take); inv.setItem(i, s); }
        }
    }

    private void restore(List<ItemStack> removed) {
        for (ItemStack s : removed) {
            int left = s.getAmount();
            // Returned items are split into legal stacks, so 150 with a stack size of 64 become
            // 64, 64 and 22. The floor of 1 keeps the loop finite.
            int max = Math.max(1, s.getMaxStackSize());
            while (left > 0) {
                ItemStack part = s.clone();
                part.setAmount(Math.min(max, left));
                left -= part.getAmount();
                giveOrDrop(part);
            }
        }
    }

    /** Put items the inventory cannot hold at the player's feet, owned by them.
     *  A trade never fails because a stack found no slot. */
    private void giveOrDrop(ItemStack stack) {
        // addItem returns whatever did not fit, and each leftover is dropped for this player.
        for (ItemStack left : viewer.getInventory().addItem(stack).values()) {
            Item dropped = viewer.getWorld().dropItem(viewer.getLocation(), left);
            dropped.setOwner(viewer.getUniqueId());
        }
    }

    private void success() {
        viewer.playSound(merchant.getLocation(),
                Sound.ENTITY_VILLAGER_YES, 1f, 1f);
        redraw();
    }

    private void fail(String message) {
        Texts.send(viewer, message, Texts.BAD);
        viewer.playSound(merchant.getLocation(),
                Sound.ENTITY_VILLAGER_NO, 1f, 1f);
    }
}

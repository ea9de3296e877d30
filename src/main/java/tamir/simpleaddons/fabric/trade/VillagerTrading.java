package tamir.simpleaddons.fabric.trade;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.OfferView;
import tamir.simpleaddons.core.trade.TradeRecord;
import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.KeeperFlag;
import tamir.simpleaddons.fabric.Ui;
import tamir.simpleaddons.fabric.bridge.SimpleEcoBridge;

/**
 * Routes interaction with real vanilla villagers into the money GUI.
 *
 * Runs on every right-click of an entity, so it stays in cheap checks until something is
 * actually about to be handled, and it never opens the GUI for a villager that is already
 * trading.
 */
public final class VillagerTrading {

    /**
     * Static helpers only; never instantiated.
     */
    private VillagerTrading() {}

    // ---------------------------------------------------------------------
    // Opening the GUI
    // ---------------------------------------------------------------------

    public static InteractionResult onUseEntity(Player player, Level level,
                                                InteractionHand hand, Entity entity,
                                                EntityHitResult hit) {
        // Only the server side acts; the client falls through to vanilla.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel)) {
            return InteractionResult.PASS;
        }
        FabricAddon addon = FabricAddon.INSTANCE;
        if (addon == null || addon.server() == null) return InteractionResult.PASS;
        AddonConfig cfg = addon.config();
        // PASS leaves the interaction to vanilla, which opens its normal trading screen.
        if (!cfg.features.moneyOnlyVillagers || !(entity instanceof AbstractVillager villager)) return InteractionResult.PASS;

        // a wandering trader only if explicitly enabled; otherwise villagers only
        boolean wandering = entity instanceof WanderingTrader;
        if (wandering && !cfg.features.includeWanderingTraders) return InteractionResult.PASS;
        if (!wandering && !(entity instanceof Villager)) return InteractionResult.PASS;
        // Players marked by KeeperFlag and spectators keep vanilla behaviour.
        if (KeeperFlag.is(sp.getUUID()) || sp.isSpectator()) return InteractionResult.PASS;

        // only the main hand; name tags, leads and spawn eggs are left to vanilla
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        ItemStack held = sp.getMainHandItem();
        // These items have their own use on a villager, so the money GUI must not swallow the
        // click.
        if (held.is(Items.NAME_TAG) || held.is(Items.LEAD) || held.getItem() instanceof SpawnEggItem) {
            return InteractionResult.PASS;
        }

        // a dead, already trading, sleeping or baby villager is not for us
        if (!villager.isAlive() || villager.isTrading() || villager.isSleeping() || villager.isBaby()) {
            return InteractionResult.PASS;
        }
        // an unemployed villager or a nitwit has no trades
        if (villager instanceof Villager v) {
            if (v.getVillagerData().profession().is(VillagerProfession.NONE)
                    || v.getVillagerData().profession().is(VillagerProfession.NITWIT)) {
                return InteractionResult.PASS;
            }
        }
        // A villager with no offers would open an empty page, so vanilla handles it instead.
        if (villager.getOffers().isEmpty()) return InteractionResult.PASS;

        if (!addon.economyReady()) {
            FabricAddon.tell(sp, "§cVillagers trade for money, but " + addon.economyStatus() + ".");
            // CONSUME ends the interaction here, so vanilla trading never runs as a fallback while
            // the economy is down.
            return InteractionResult.CONSUME;
        }
        MoneyTradeMenu.open(sp, villager);
        return InteractionResult.SUCCESS;
    }

    // ---------------------------------------------------------------------
    // Trading
    // ---------------------------------------------------------------------

    /** A view of a live vanilla offer for the pricing engine. */
    public static OfferView view(MerchantOffer o, int index) {
        // cost A carries both the base count and the current (adjusted) count
        ItemStack base = o.getBaseCostA();
        ItemStack costA = o.getCostA();
        ItemStack costB = o.getCostB();
        ItemStack result = o.getResult();

        // Cost A records the base count and the current count separately. A base of 10 adjusted to
        // 12 gives Stack(id, 10, 12, name).
        OfferView.Stack a = new OfferView.Stack(Ui.id(base), base.getCount(), costA.getCount(), Ui.name(base));
        // Cost B is null rather than an empty stack when the offer has none.
        OfferView.Stack b = costB.isEmpty() ? null
                : new OfferView.Stack(Ui.id(costB), costB.getCount(), costB.getCount(), Ui.name(costB));
        OfferView.Stack r = new OfferView.Stack(Ui.id(result), result.getCount(), result.getCount(), Ui.name(result));
        return new OfferView(index, a, b, r, o.getUses(), o.getMaxUses(), o.getXp());
    }

    /** Carries a trade's outcome; {@code refreshOnly} means nothing was charged, just redraw. */
    public record Result(boolean success, boolean refreshOnly, String message) {
        /**
         * A failure with refreshOnly false means the attempt was refused, not that the player has
         * to re-check the price.
         */
        static Result fail(String m) { return new Result(false, false, m); }
    }

    /**
     * Runs up to {@code repeat} trades of the offer at {@code index}. {@code shownMoney} is
     * the price the player was looking at; if the live price has risen (or the payout has
     * fallen) since, the trade is refused and the player asked to click again.
     */
    public static Result trade(ServerPlayer player, AbstractVillager villager, int index,
                               long shownMoney, String shownResultId, int repeat) {
        FabricAddon addon = FabricAddon.INSTANCE;
        SimpleEcoBridge eco = addon.eco();
        // Checked once per batch rather than per trade.
        if (eco == null || !addon.economyReady()) {
            return Result.fail("Money trading is unavailable: " + addon.economyStatus() + ".");
        }

        int done = 0;
        long totalMoney = 0;
        String lastMessage = "";
        // A repeat of 0 or less still runs a single trade.
        for (int i = 0; i < Math.max(1, repeat); i++) {
            Result r = tradeOnce(addon, eco, player, villager, index, shownMoney, shownResultId);
            if (r.success()) {
                done++;
                lastMessage = r.message();
                // Money is summed from the "amount|" prefix. Two buys of 1500 give a total of
                // 3000.
                totalMoney += parseMoney(r.message());
                continue;
            }
            // a failure before any trade is reported as is; otherwise the batch stops and keeps
            // the last completed trade's message
            if (done == 0) return r;
            break;
        }
        // A single trade keeps its own message; only real batches get the summary.
        if (done > 1) {
            return new Result(true, false, "Completed " + done + " trades ("
                    + addon.formatMoney(totalMoney) + " total).");
        }
        // Strips the "amount|" prefix, so "1500|Bought 1x Bread..." becomes "Bought 1x Bread...".
        return new Result(true, false, lastMessage.replaceFirst("^\\d+\\|", ""));
    }

    private static long parseMoney(String message) {
        // success messages carry the money amount as an "amount|" prefix
        int bar = message.indexOf('|');
        // A missing bar, or one at position 0, means there is no amount, so the result counts as
        // 0.
        if (bar <= 0) return 0;
        try { return Long.parseLong(message.substring(0, bar)); } catch (NumberFormatException e) { return 0; }
    }

    /** One trade; the success message encodes the money involved ("m|text") for batch totaling. */
    private static Result tradeOnce(FabricAddon addon, SimpleEcoBridge eco, ServerPlayer player,
                                    AbstractVillager villager, int index, long shownMoney, String shownResultId) {
        long now = System.currentTimeMillis();
        // Checked on every iteration, so a batch stops once the player walks away.
        if (!villager.isAlive() || villager.isRemoved() || player.distanceToSqr(villager) > 64.0) {
            return Result.fail("The villager is too far away.");
        }
        MerchantOffers offers = villager.getOffers();
        // refreshOnly: nothing was charged, and the redraw after the click shows the current
        // offers.
        if (index < 0 || index >= offers.size()) return new Result(false, true, "The villager's offers changed.");
        MerchantOffer offer = offers.get(index);

        // The same index can point at a different offer after a restock or level-up. Comparing the
        // result id catches that.
        if (!Ui.id(offer.getResult()).equals(shownResultId)) {
            return new Result(false, true, "The villager's offers changed.");
        }
        if (offer.isOutOfStock()) {
            return Result.fail("Out of stock. The villager restocks at its workstation.");
        }
        OfferView view = view(offer, index);
        MoneyOffer mo = addon.balancer.quote(view, now);

        // If the money changed between render and click, do NOT silently use the new amount:
        // a BUY price that moved up or a SELL payout that moved down must be acknowledged
        // by a re-click at the live price.
        if (mo.kind() == MoneyOffer.Kind.BUY && mo.money() > shownMoney) {
            return new Result(false, true, "The price changed to " + addon.formatMoney(mo.money())
                    + ". Click again to buy.");
        }
        if (mo.kind() == MoneyOffer.Kind.SELL && mo.money() < shownMoney) {
            return new Result(false, true, "The payout changed to " + addon.formatMoney(mo.money())
                    + ". Click again to sell.");
        }

        Inventory inv = player.getInventory();
        // emerald costs are replaced by money, so they are not taken from the inventory
        ItemCost costA = offer.getItemCostA();
        Optional<ItemCost> costB = offer.getItemCostB();
        // Emerald costs are priced in money, so they need 0 items from the inventory. Any other
        // cost needs its full current count.
        int needA = view.costA().isEmerald() ? 0 : offer.getCostA().getCount();
        int needB = costB.isPresent() && !offer.getCostB().isEmpty() && !isEmerald(offer.getCostB())
                ? offer.getCostB().getCount() : 0;

        // Both item costs are checked before anything is charged or removed.
        if (needA > 0 && count(inv, costA) < needA) {
            return Result.fail("You need " + needA + "x " + Ui.name(offer.getCostA()) + ".");
        }
        if (needB > 0 && count(inv, costB.get()) < needB) {
            return Result.fail("You need " + needB + "x " + Ui.name(offer.getCostB()) + ".");
        }
        String itemName = Ui.name(offer.getResult());

        // ---- commit ----
        switch (mo.kind()) {
            case BUY -> {
                // Money is taken before the items, so a failed removal is undone by refunding the
                // same amount.
                if (!eco.take(player.getUUID(), mo.money())) {
                    return Result.fail("Not enough money: this costs " + addon.formatMoney(mo.money()) + ".");
                }
                if (!remove(inv, costA, needA) || (needB > 0 && !remove(inv, costB.get(), needB))) {
                    eco.give(player.getUUID(), mo.money()); // refund
                    return Result.fail("Could not take the required items; your money was refunded.");
                }
                // The result is built only after payment and items have both been taken.
                ItemStack result = offer.assemble();
                int count = result.getCount();
                give(player, result);
                finishVanillaTrade(player, villager, offer);
                eco.recordPurchase(player, itemName, count, mo.money());
                addon.balancer.recordBuy(new TradeRecord(now, player.getUUID(), player.getName().getString(),
                        Ui.id(offer.getResult()), count, MoneyOffer.Kind.BUY, mo.money(), mo.rateUsed(),
                        mo.category(), profession(villager), level(villager)));
                sound(villager, true);
                return new Result(true, false, "" + mo.money() + "|Bought " + count + "x " + itemName + " for "
                        + addon.formatMoney(mo.money()) + ".");
            }
            case SELL -> {
                // Take the items first; if the payment then fails, they are given back.
                if (!addon.balancer.canPay(mo.money()))
                    return Result.fail("The Server Keeper's treasury cannot pay right now.");
                String soldId = Ui.id(offer.getCostA());
                int soldCount = needA;
                if (!remove(inv, costA, needA) || (needB > 0 && !remove(inv, costB.get(), needB))) {
                    return Result.fail("Could not take the items.");
                }
                // If the payout fails, both item costs go back at the counts that were removed.
                if (!eco.paySale(player, Ui.name(offer.getCostA()), soldCount, mo.money())) {
                    give(player, offer.getCostA().copyWithCount(soldCount));
                    if (needB > 0) give(player, offer.getCostB().copyWithCount(needB));
                    return Result.fail("Simple Eco could not pay; your items were returned.");
                }
                finishVanillaTrade(player, villager, offer);
                // the sale is recorded under the sold item, not the offer's result
                addon.balancer.recordSell(new TradeRecord(now, player.getUUID(), player.getName().getString(),
                        soldId, soldCount, MoneyOffer.Kind.SELL, mo.money(),
                        mo.rateUsed(), "-", profession(villager), level(villager)), soldId, soldCount);
                sound(villager, true);
                return new Result(true, false, "" + mo.money() + "|Sold " + soldCount + "x "
                        + Ui.name(offer.getCostA()) + " for " + addon.formatMoney(mo.money()) + ".");
            }
            default -> {
                // Items for items — no money involved; just take and give.
                if (!remove(inv, costA, needA) || (needB > 0 && !remove(inv, costB.get(), needB))) {
                    return Result.fail("Could not take the items.");
                }
                ItemStack result = offer.assemble();
                int count = result.getCount();
                give(player, result);
                finishVanillaTrade(player, villager, offer);
                sound(villager, true);
                // The "0|" prefix keeps batch totals correct for trades with no money.
                return new Result(true, false, "0|Traded for " + count + "x " + itemName + ".");
            }
        }
    }

    /** The vanilla side effects of a completed trade. */
    private static void finishVanillaTrade(ServerPlayer player, AbstractVillager villager, MerchantOffer offer) {
        // The vanilla notifyTrade() counts the use on the offer, so stock and out-of-stock state
        // advance as with a normal trade.
        villager.notifyTrade(offer);
        player.awardStat(Stats.TRADED_WITH_VILLAGER);
    }

    private static boolean isEmerald(ItemStack s) {
        // Only emerald costs are replaced by money.
        return s.is(Items.EMERALD);
    }

    // ---------------------------------------------------------------------
    // Inventory helpers
    // ---------------------------------------------------------------------

    /** How many items matching {@code cost} are in {@code inv}, outside the equipment slots. */
    private static int count(Inventory inv, ItemCost cost) {
        int n = 0;
        // getNonEquipmentItems() leaves out armour and offhand, so those are never counted or
        // taken.
        for (ItemStack s : inv.getNonEquipmentItems()) {
            if (!s.isEmpty() && cost.test(s)) n += s.getCount();
        }
        return n;
    }

    private static boolean remove(Inventory inv, ItemCost cost, int amount) {
        if (amount <= 0) return true;
        // The full amount is checked first, so a single cost is never partly taken.
        if (count(inv, cost) < amount) return false;
        int left = amount;
        for (ItemStack s : inv.getNonEquipmentItems()) {
            if (left <= 0) break;
            if (!s.isEmpty() && cost.test(s)) {
                int take = Math.min(left, s.getCount());
                // shrink() changes the inventory's own stacks in place.
                s.shrink(take);
                left -= take;
            }
        }
        // Marks the inventory dirty so the change is synced.
        inv.setChanged();
        return left == 0;
    }

    /** Gives the stack to the player, dropping whatever does not fit. */
    private static void give(ServerPlayer player, ItemStack stack) {
        // Whatever is left in the stack after add() is dropped at the player's feet.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        } else if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * The villager plays the sound at its own position, audible to everyone nearby.
     */
    private static void sound(AbstractVillager villager, boolean yes) {
        villager.level().playSound(null, villager.blockPosition(),
                yes ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Play the "refuse" sound — feedback on a failed click. */
    public static void refuseSound(AbstractVillager villager) {
        sound(villager, false);
    }

    public static String profession(AbstractVillager villager) {
        if (villager instanceof Villager v) {
            return v.getVillagerData().profession().value().name().getString();
        }
        // Non-villagers are recorded under this fixed label.
        return "Wandering Trader";
    }

    public static int level(AbstractVillager villager) {
        // Non-villagers have no level and are recorded as 0.
        return villager instanceof Villager v ? v.getVillagerData().level() : 0;
    }
}

package tamir.simpleaddons.fabric.trade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.OfferView;
import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.Permissions;
import tamir.simpleaddons.fabric.Ui;
import tamir.simpleaddons.fabric.mixin.AbstractVillagerInvoker;
import tamir.simpleaddons.fabric.mixin.VillagerInvoker;

/**
 * The replacement trading GUI: a 6-row chest. Every time the menu is (re)drawn — on open,
 * on a page change and after a trade — each trade button's lore is recomputed from the
 * pricing engine, so a changed price shows on the very next click.
 */
public final class MoneyTradeMenu extends ChestMenu {

    /** Inner slots in a 6-row chest (rows 1-4, columns 1-7). */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16,
                                        19, 20, 21, 22, 23, 24, 25,
                                        28, 29, 30, 31, 32, 33, 34,
                                        37, 38, 39, 40, 41, 42, 43};

    /** All currently-open menus, so a state change can refresh every open GUI. */
    private static final Set<MoneyTradeMenu> OPEN = new LinkedHashSet<>();

    /**
     * The chest container whose 54 slots hold only icons drawn by draw(); no click on it ever
     * reaches vanilla handling.
     */
    private final Container box;
    /**
     * The only player allowed to act on this menu; clicks from anyone else are ignored.
     */
    private final ServerPlayer player;
    private final AbstractVillager villager;
    private int page = 0;

    // slot -> the current offer index, the money the button DISPLAYED, and the result id
    // (verified at click time to catch a concurrent offer reshuffle).
    private final Map<Integer, Integer> offerAt = new HashMap<>();
    /**
     * Filled in the same loop as offerAt, so any slot found in offerAt also has an entry here and
     * unboxing it is safe.
     */
    private final Map<Integer, Long> moneyAt = new HashMap<>();
    private final Map<Integer, String> resultAt = new HashMap<>();

    /**
     * Registers in OPEN before the first draw so refreshAll() reaches the menu right away.
     * removed() deregisters it.
     */
    private MoneyTradeMenu(int id, Inventory inventory, Container box, ServerPlayer player, AbstractVillager villager) {
        super(MenuType.GENERIC_9x6, id, inventory, box, 6);
        this.box = box;
        this.player = player;
        this.villager = villager;
        OPEN.add(this);
        draw();
    }

    /**
     * Open the money GUI for {@code player} and the villager. If the menu is refused, the
     * trading state is rolled back so the villager is never left engaged.
     */
    public static void open(ServerPlayer player, AbstractVillager villager) {
        // refresh the villager's special prices for this player before the offers are shown
        if (villager instanceof Villager v) {
            ((VillagerInvoker) v).simpleaddons$updateSpecialPrices(player);
        }
        // Set before the menu is built so stillValid() (which requires getTradingPlayer() == p)
        // holds from the first tick.
        villager.setTradingPlayer(player);
        OptionalInt id = player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new MoneyTradeMenu(syncId, inv, new SimpleContainer(54), player, villager),
                title(villager)));
        // An empty id means the menu was not opened, so removed() will never run. The trading
        // state has to be cleared here instead.
        if (id.isEmpty()) {
            ((AbstractVillagerInvoker) villager).simpleaddons$stopTrading();
        }
    }

    /**
     * Villagers get their profession and level in the title, for example "Farmer - Level 3".
     * Anything else is titled as a wandering trader.
     */
    private static Component title(AbstractVillager villager) {
        if (villager instanceof Villager v) {
            return Component.empty().append(v.getVillagerData().profession().value().name())
                    .append(" - Level " + v.getVillagerData().level());
        }
        return Component.literal("Wandering Trader");
    }

    /** The slot holding the offer at position {@code index} on a page, or -1. */
    public static int slotForIndex(int index) {
        // Maps a position on the page (0..27) to its chest slot. Index 0 gives slot 10, index 27
        // gives slot 43, and anything outside that range gives -1.
        return (index >= 0 && index < SLOTS.length) ? SLOTS[index] : -1;
    }

    /** Redraw every open money menu. */
    public static void refreshAll() {
        // Iterates over a copy because closeContainer() calls removed(), which removes the menu
        // from OPEN during the loop.
        for (MoneyTradeMenu m : new ArrayList<>(OPEN)) {
            try {
                m.draw();
            } catch (RuntimeException e) {
                // a broken menu must not propagate back to the caller
                m.player.closeContainer();
            }
        }
    }

    /** Refresh the balance readout (slot 4) on every open money menu. */
    public static void refreshBalances() {
        for (MoneyTradeMenu m : new ArrayList<>(OPEN)) {
            // The same copy-and-close pattern as refreshAll(), but it rewrites only the info icon,
            // not the trade buttons.
            try { m.box.setItem(4, m.balanceIcon()); } catch (RuntimeException e) { m.player.closeContainer(); }
        }
    }

    /** The "your balance" info icon, shown at slot 4. */
    private ItemStack balanceIcon() {
        FabricAddon addon = FabricAddon.INSTANCE;
        // Shows "-" while no economy bridge is available instead of failing the redraw.
        String balance = addon.eco() == null ? "-" : addon.formatMoney(addon.eco().balance(player.getUUID()));
        return Ui.icon(Items.EMERALD, "Your balance: " + balance, ChatFormatting.GREEN,
                "This villager trades for money", "instead of emeralds.",
                "1 emerald = " + addon.formatMoney(addon.balancer.rate()));
    }

    /** Close every open money menu. */
    public static void closeAll() {
        // Copied for the same reason as in refreshAll(): closing removes each menu from OPEN.
        for (MoneyTradeMenu m : new ArrayList<>(OPEN)) m.player.closeContainer();
    }

    /** Recompute the whole layout from live state. Called on open, page change and after every trade. */
    private void draw() {
        FabricAddon addon = FabricAddon.INSTANCE;
        // All three maps are rebuilt from scratch, so a slot left over from a previous page or a
        // shorter offer list can never be traded.
        offerAt.clear();
        moneyAt.clear();
        resultAt.clear();
        // Every slot is reset to filler first, so an arrow or button from the previous layout does
        // not survive a redraw.
        for (int i = 0; i < 54; i++) box.setItem(i, Ui.filler());

        // One timestamp per redraw, so every button on the page is quoted at the same moment.
        long now = System.currentTimeMillis();
        // Pricing details need both the config switch and admin permission.
        boolean details = addon.config().pricing.showPricingDetails && Permissions.isAdmin(player);
        // the info icon lives in the top (border) row, so it is never one of the trade
        // buttons and never clashes with a slot index
        box.setItem(4, balanceIcon());

        MerchantOffers offers = villager.getOffers();
        // Each page shows 28 offers. Page 1 covers offer indices 28..55.
        int start = page * SLOTS.length;
        for (int i = 0; i < SLOTS.length && start + i < offers.size(); i++) {
            int index = start + i;
            int slot = SLOTS[i];
            MerchantOffer o = offers.get(index);
            OfferView view = VillagerTrading.view(o, index);
            // The quoted money saved in moneyAt is the amount the click is later checked against.
            MoneyOffer m = addon.balancer.quote(view, now);

            ItemStack display;
            List<String> lore = new ArrayList<>();
            switch (m.kind()) {
                // BUY shows the result item, the money price and any non-emerald item costs that
                // are still required.
                case BUY -> {
                    display = o.getResult();
                    lore.add("§6Price: §e" + addon.formatMoney(m.money()));
                    for (OfferView.Stack c : m.itemCosts()) {
                        lore.add("§7+ " + c.effectiveCount() + "x " + c.displayName());
                    }
                    lore.add("§7Category: " + m.category());
                }
                case SELL -> {
                    // the button shows the input item being sold
                    display = o.getCostA();
                    lore.add("§aVillager pays you: §e" + addon.formatMoney(m.money()));
                    if (o.getCostB() != null && !o.getCostB().isEmpty()) lore.add("§7+ " + o.getCostB().getCount() + "x " + Ui.name(o.getCostB()));
                }
                // Offers that are neither BUY nor SELL list their vanilla item costs, because no
                // money is involved.
                default -> {
                    display = o.getResult();
                    lore.add("§7Costs: " + o.getCostA().getCount() + "x " + Ui.name(o.getCostA())
                            + (o.getCostB().isEmpty() ? "" : " + " + o.getCostB().getCount() + "x " + Ui.name(o.getCostB())));
                }
            }
            lore.add("§7Stock: " + view.remainingUses() + "/" + view.maxUses());
            if (details && m.kind() == MoneyOffer.Kind.BUY) {
                lore.add("§8Emeralds: base " + m.baseEmeralds() + " / now " + m.effectiveEmeralds()
                        + " x rate " + m.rateUsed() + " x " + Ui.dec(m.multiplier()));
            }
            // An out-of-stock offer still gets a button and map entries. The trade itself refuses
            // it when clicked.
            boolean out = o.isOutOfStock();
            if (out) {
                lore.add("§cRestocks at the villager's workstation");
            } else {
                lore.add("");
                lore.add(m.kind() == MoneyOffer.Kind.SELL
                        ? "§eClick: sell once  §7•  §eShift-click: sell max"
                        : "§eClick: buy once  §7•  §eShift-click: buy max");
            }
            box.setItem(slot, Ui.decorate(display, out ? " (out of stock)" : "", lore));
            offerAt.put(slot, index);
            moneyAt.put(slot, m.money());
            // The result id lets the trade detect that this slot's index now points at a different
            // offer.
            resultAt.put(slot, Ui.id(o.getResult()));
        }

        // Slots 48-50 are in the bottom border row, outside SLOTS, so they never clash with a
        // trade button.
        if (page > 0) box.setItem(48, Ui.icon(Items.ARROW, "Previous page", ChatFormatting.YELLOW));
        // This uses the same condition handle() uses to go forward. With 30 offers, page 0 shows
        // "Next" because 0 + 28 < 30.
        if (start + SLOTS.length < offers.size()) box.setItem(50, Ui.icon(Items.ARROW, "Next page", ChatFormatting.YELLOW));
        box.setItem(49, Ui.icon(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player clicker) {
        // only ever act on the player this menu was opened for
        if (clicker != player) return;
        // Chest slots are 0..53 and are fully handled here; super.clicked() is never reached for
        // them, so no icon can be picked up. Only a click or shift-click trades; drags, drops,
        // number keys and middle-clicks on a button do nothing.
        if (slotIndex >= 0 && slotIndex < 54) {
            if (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) {
                handle(slotIndex, input == ContainerInput.QUICK_MOVE);
            }
            return;
        }
        // outside the chest grid: allow plain inventory clicks, but never quick-move,
        // collect-to-cursor or quick-drag, which could pull the menu's icons out.
        if (input != ContainerInput.QUICK_MOVE && input != ContainerInput.PICKUP_ALL
                && input != ContainerInput.QUICK_CRAFT) {
            // Only the player's own inventory slots (54 and up) or outside clicks get here.
            super.clicked(slotIndex, button, input, clicker);
        }
    }

    private void handle(int slot, boolean shift) {
        // Navigation is checked before offerAt. Slots 48-50 never hold an offer, so this order
        // only matters for readability.
        if (slot == 49) { player.closeContainer(); return; }
        if (slot == 48 && page > 0) { page--; draw(); return; }
        // This mirrors draw()'s "Next page" condition, so a click on a bare filler at slot 50 does
        // nothing.
        if (slot == 50 && (page + 1) * SLOTS.length < villager.getOffers().size()) { page++; draw(); return; }

        Integer index = offerAt.get(slot);
        if (index == null) return; // filler / empty / info area

        // A shift-click asks for up to 64 trades; the batch stops at the first failure.
        VillagerTrading.Result r = VillagerTrading.trade(player, villager, index, moneyAt.get(slot), resultAt.get(slot),
                shift ? 64 : 1);
        if (!r.success()) VillagerTrading.refuseSound(villager);
        if (!r.message().isEmpty()) {
            FabricAddon.tell(player, (r.success() ? "§a" : "§c") + r.message());
        }
        // The villager may have died or been removed during the trade. Redrawing would read offers
        // from a gone entity.
        if (!villager.isAlive() || villager.isRemoved()) { player.closeContainer(); return; }
        // always redraw after a click — prices and stock may have changed
        draw();
    }

    /** Shift-click quick-move is disabled; the menu's icons are never moved. */
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Returning EMPTY makes vanilla quick-move a no-op, which backs up the QUICK_MOVE filter
        // in clicked().
        return ItemStack.EMPTY;
    }

    // The menu's icons must never be collected by a double-click or filled by a drag.

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // A double-click collect in the player inventory must not gather matching icons from the
        // chest.
        return slot.container != box && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // This stops a drag across slots from placing items into the chest.
        return slot.container != box && super.canDragTo(slot);
    }

    @Override
    public boolean stillValid(Player p) {
        // 64.0 is a squared distance, that is 8 blocks. tradeOnce() uses the same limit.
        return villager.isAlive() && !villager.isRemoved()
                && p.distanceToSqr(villager) <= 64.0
                && villager.getTradingPlayer() == p;
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // Deregistering here is what keeps OPEN from holding closed menus.
        OPEN.remove(this);
        // Trading stops only if this player is still the trading player, so another player's
        // session is left alone.
        if (villager.getTradingPlayer() == p) ((AbstractVillagerInvoker) villager).simpleaddons$stopTrading();
    }
}

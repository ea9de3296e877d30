/*
 * Builds a server-side admin panel inside a 54-slot chest screen, where each slot holds a display
 * icon and may also hold a button. Every page is drawn by `draw`, which fills the container with
 * filler and then calls `put` to place icons and record a `Runnable` for each clickable slot in
 * `actions`. `clicked` looks up the clicked slot in `actions` and runs its action. Most actions
 * change the shared config through `updateConfig` and then redraw, or call `open` to show another
 * page in a freshly built menu. A static set of live menus lets `refreshAll` redraw the pages that
 * show live numbers, and the overrides at the end stop items moving into or out of the container.
 */
package tamir.simpleaddons.fabric.menu;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.config.CategoryBand;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.keeper.KeeperSupervisor;
import tamir.simpleaddons.core.optimize.ChunkReport;
import tamir.simpleaddons.core.optimize.CleanupReport;
import tamir.simpleaddons.core.optimize.MeasuredResult;
import tamir.simpleaddons.core.optimize.OptimizationLevel;
import tamir.simpleaddons.core.optimize.PerformanceSample;
import tamir.simpleaddons.core.pricing.RateUpdate;
import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.TradePricer;
import tamir.simpleaddons.core.trade.TradeRecord;
import tamir.simpleaddons.core.treasury.TreasuryLedger;
import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.Permissions;
import tamir.simpleaddons.fabric.Reports;
import tamir.simpleaddons.fabric.Ui;
import tamir.simpleaddons.fabric.optimize.SaveCoalescer;

/**
 * Every admin control, as a clickable chest screen.
 *
 * <p>The menu never gives items away: clicks only run the panel's buttons, and the
 * container is locked against shift-clicking and dragging items in or out.
 */
public final class AdminMenu extends ChestMenu {

    /**
     * One value per screen: `open` uses `title` as the window title, and `draw` switches on the
     * value to choose what to paint.
     */
    public enum Page {
        MAIN("Simple Eco Addons"),
        ECONOMY("Economy Dashboard"),
        BALANCING("Villager Balancing"),
        OPTIMIZATION("Server Optimization"),
        MODULES("Optimization Modules"),
        WARNINGS("Warnings"),
        KEEPER("Server Keeper"),
        TREASURY("Treasury"),
        TRADES("Trade Log"),
        STATUS("Simple Eco Addons Status");

        /**
         * Shown as the chest window's title; it is read only when the menu is opened, so a redraw
         * never changes it.
         */
        final String title;

        Page(String title) {
            this.title = title;
        }
    }

    /**
     * Holds 28 slots: the seven inner columns of the four middle rows, where slot = row * 9 +
     * column. Columns 0 and 8 and the last row (45-53) stay free for filler, Back and Close. The
     * warning and trade pages cap their lists at this length.
     */
    private static final int[] LIST_SLOTS = {10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43};
    /**
     * Formats a time as month-day and hour:minute in the server's default zone. The zone is
     * required because a bare `Instant` has no month or hour fields for the pattern to print.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Holds every menu from its constructor until `removed`, so `refreshAll` can reach the panels
     * currently open; the linked set keeps them in opening order.
     */
    private static final Set<AdminMenu> OPEN = new LinkedHashSet<>();

    /**
     * Holds the per-open 54-slot container that the chest's slots show. Its identity is what
     * `canTakeItemForPickAll` and `canDragTo` compare against to tell panel slots from the
     * player's own inventory.
     */
    private final Container box;
    /**
     * Holds the admin this panel was built for; `clicked` ignores clicks from any other player.
     */
    private final ServerPlayer player;
    private final Page page;
    /**
     * Maps a slot index to its button action. It is cleared at the start of every `draw`, so only
     * slots drawn with an action in the current pass respond to clicks.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    /**
     * Uses the 9x6 generic chest with 6 rows, which matches the 54-slot container built in `open`.
     * The menu registers itself in `OPEN` and draws at once, so the icons are already in place
     * when the screen is sent.
     */
    private AdminMenu(int id, Inventory inventory, Container box, ServerPlayer player, Page page) {
        super(MenuType.GENERIC_9x6, id, inventory, box, 6);
        this.box = box;
        this.player = player;
        this.page = page;
        OPEN.add(this);
        draw();
    }

    /**
     * Is the single entry point for every page, including Back and all navigation buttons, so the
     * admin check runs again on each page change. Each call builds a new menu with a new container
     * instead of redrawing the current one.
     */
    public static void open(ServerPlayer player, Page page) {
        if (!Permissions.isAdmin(player)) {
            FabricAddon.tell(player, "§cOnly admins can open the Simple Eco Addons panel.");
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new AdminMenu(id, inv, new SimpleContainer(54), player, page),
                Component.literal(page.title)));
    }

    /** Redraws the open panels that show live numbers. */
    public static void refreshAll() {
        // Iterates over a copy because the failure path calls `closeContainer`, which reaches
        // `removed` and takes the menu out of `OPEN` while the loop is still running.
        for (AdminMenu m : new ArrayList<>(OPEN)) {
            // Lists the pages with live numbers; Modules, Warnings and Trade Log are left as they
            // were at open or at their last click.
            if (m.page == Page.MAIN || m.page == Page.ECONOMY || m.page == Page.OPTIMIZATION
                    || m.page == Page.KEEPER || m.page == Page.TREASURY
                    || m.page == Page.BALANCING || m.page == Page.STATUS) {
                // If one panel fails to draw, only that viewer's screen is closed, and the loop
                // goes on to the other open panels.
                try {
                    m.draw();
                } catch (RuntimeException e) {
                    m.player.closeContainer();
                }
            }
        }
    }

    /**
     * Returns the shared addon instance, from which every draw reads settings and config afresh,
     * so a redraw reflects the latest `updateConfig`.
     */
    private FabricAddon addon() {
        return FabricAddon.INSTANCE;
    }

    private String money(long v) {
        return addon().formatMoney(v);
    }

    /**
     * Places a stack and, when an action is given, records it for the slot; passing null makes the
     * icon display-only. A later `put` on the same slot replaces the icon and, when it has an
     * action, the action too.
     */
    private void put(int slot, ItemStack stack, Runnable action) {
        box.setItem(slot, stack);
        if (action != null) {
            actions.put(slot, action);
        }
    }

    /**
     * A convenience overload that builds the icon with `Ui.icon` from an item, a name, a colour
     * and lore lines.
     */
    private void put(int slot, Item item, String name, ChatFormatting color,
                     List<String> lore, Runnable action) {
        put(slot, Ui.icon(item, name, color, lore), action);
    }

    /** A row entry that both shows the state and flips it on a click. */
    private void toggle(int slot, String name, boolean on, String description,
                        Consumer<AddonConfig> flip) {
        // The lore is the description, a blank spacer line, and a hint naming the state a click
        // switches to.
        List<String> lore = new ArrayList<>();
        lore.add(description);
        lore.add("");
        // Names the opposite of the current state, so a setting that is ON reads "Click to turn
        // OFF".
        lore.add("Click to turn " + (on ? "OFF" : "ON"));
        put(slot,
                on ? Ui.colored("lime", "dye") : Ui.colored("gray", "dye"),
                name + ": " + (on ? "ON" : "OFF"),
                on ? ChatFormatting.GREEN : ChatFormatting.RED,
                lore,
                () -> {
                    // The `flip` lambdas negate the field read from the config they are handed,
                    // not the `on` captured at draw time. A click therefore toggles the current
                    // value even when the icon is stale, and the redraw then shows the new state.
                    addon().updateConfig(flip);
                    draw();
                });
    }

    /**
     * Repaints the whole panel for `page` from current state. Action buttons and `refreshAll` both
     * call it to show changes without reopening the screen.
     */
    private void draw() {
        // Clears old buttons first; without this, a slot that was a button in the last pass would
        // still react after its icon changed.
        actions.clear();
        // Every slot gets filler first, so any slot the page does not draw shows neither a stale
        // icon nor an empty gap.
        for (int i = 0; i < 54; i++) {
            box.setItem(i, Ui.filler());
        }
        // With the whole addon off, every page but Status shows the off screen.
        if (!addon().settings().enabled && page != Page.STATUS) {
            drawOff();
            // The off screen returns early and skips the shared footer below, so it adds its own
            // Close button here.
            put(49, Items.BARRIER, "Close", ChatFormatting.RED, List.of(), player::closeContainer);
            return;
        }
        // Picks the page painter by the switch; each painter only places icons, and the footer
        // below is shared.
        switch (page) {
            case MAIN -> drawMain();
            case ECONOMY -> drawEconomy();
            case BALANCING -> drawBalancing();
            case OPTIMIZATION -> drawOptimization();
            case MODULES -> drawModules();
            case WARNINGS -> drawWarnings();
            case KEEPER -> drawKeeper();
            case TREASURY -> drawTreasury();
            case TRADES -> drawTrades();
            case STATUS -> drawStatus();
        }
        // Every page except Main gets a Back arrow at slot 45, the bottom-left corner. It goes
        // through `open`, so the admin check is repeated.
        if (page != Page.MAIN) {
            put(45, Items.ARROW, "Back", ChatFormatting.YELLOW, List.of(),
                    () -> open(player, Page.MAIN));
        }
        // Close sits at slot 49, the middle of the bottom row (5 * 9 + 4).
        put(49, Items.BARRIER, "Close", ChatFormatting.RED, List.of(), player::closeContainer);
    }

    /**
     * Main hub: a header at 4, quick links at 6 and 8, page links on row 1, feature switches on
     * row 2, further links on row 3, and one-shot actions on row 4.
     */
    private void drawMain() {
        FabricAddon a = addon();
        AddonConfig c = a.config();

        List<String> head = new ArrayList<>();
        head.add(a.economyStatus());
        head.add("1 emerald = " + money(a.balancer.rate()));
        // Adds the health line only when an economy report exists and carries a health value, so
        // before the first analysis the header simply has one line fewer.
        a.balancer.lastReport().ifPresent(r -> {
            if (r.health() != null) {
                head.add("Health: " + r.health().score() + " / 100 - " + r.health().label());
            }
        });
        head.add("Optimization: " + a.optimizer.level().title());
        // Only the first line of the keeper report is used here, as a one-line summary of the
        // keeper's state.
        head.add(Reports.keeper().get(0));
        put(4, Items.NETHER_STAR, "Simple Eco Addons", ChatFormatting.GOLD, head, null);

        put(6, Items.SPYGLASS, "Status", ChatFormatting.AQUA, List.of(
                "Everything at a glance.",
                "Same as /simpleaddons status."),
                () -> open(player, Page.STATUS));
        // Turns the whole addon off and redraws in place. The redraw checks `settings().enabled`
        // again, so if the switch took effect it paints the off screen.
        put(8, Ui.colored("red", "concrete"), "Turn Simple Eco Addons OFF",
                ChatFormatting.RED, List.of(
                        "Same as /simpleaddons off.",
                        "Stops every module and the Keeper.",
                        "Your settings are kept."), () -> {
                   addon().setEnabled(false, player.getName().getString());
                   draw();
               });

        // Row 1 holds page links in alternate columns (10, 12, 14, 16), so filler separates them.
        put(10, Items.GOLD_INGOT, "Economy Dashboard", ChatFormatting.GOLD,
                List.of("Money, players, inflation, health."), () -> open(player, Page.ECONOMY));
        put(12, Items.EMERALD, "Villager Balancing", ChatFormatting.GREEN,
                List.of("The money-per-emerald rate", "and price categories."),
                () -> open(player, Page.BALANCING));
        put(14, Items.COMPARATOR, "Server Optimization", ChatFormatting.AQUA,
                List.of("TPS, MSPT, RAM, CPU, level."), () -> open(player, Page.OPTIMIZATION));
        put(16, Items.ARMOR_STAND, "Server Keeper", ChatFormatting.LIGHT_PURPLE,
                List.of("Always-online house player."), () -> open(player, Page.KEEPER));

        // Feature switches: real toggles, right here.
        toggle(19, "Villager Balancing", c.features.villagerBalancing,
                "The bot computes fair villager prices.",
                x -> x.features.villagerBalancing = !x.features.villagerBalancing);
        // Row 2, slots 19-25, holds seven feature switches, one per field of `features`, each
        // built by `toggle`.
        toggle(20, "Money-Only Villagers", c.features.moneyOnlyVillagers,
                "Normal villagers take money, not emeralds.",
                x -> x.features.moneyOnlyVillagers = !x.features.moneyOnlyVillagers);
        toggle(21, "Automatic Price Changes", c.features.automaticPriceChanges,
                "Apply the bot's price slowly and safely.",
                x -> x.features.automaticPriceChanges = !x.features.automaticPriceChanges);
        toggle(22, "Economy Analysis", c.features.economyAnalysis,
                "Analyse the economy every few minutes.",
                x -> x.features.economyAnalysis = !x.features.economyAnalysis);
        toggle(23, "Inflation Protection", c.features.inflationProtection,
                "Lean against inflation/deflation.",
                x -> x.features.inflationProtection = !x.features.inflationProtection);
        toggle(24, "Server Optimization", c.features.serverOptimization,
                "Adaptive, reversible optimizations.",
                x -> x.features.serverOptimization = !x.features.serverOptimization);
        toggle(25, "Wandering Traders use money", c.features.includeWanderingTraders,
                "Also convert wandering traders.",
                x -> x.features.includeWanderingTraders = !x.features.includeWanderingTraders);

        // Row 3 repeats the alternate-column layout for the second set of links.
        put(28, Items.HOPPER, "Optimization Modules", ChatFormatting.AQUA,
                List.of("Choose which modules are active."), () -> open(player, Page.MODULES));
        // Counts warnings from the current chunk report, so the bell label and colour (red above
        // zero, green at zero) match what the Warnings page lists.
        int warnings = a.optimizer.chunkReport().warnings().size();
        put(30, Items.BELL, "Warnings (" + warnings + ")",
                warnings > 0 ? ChatFormatting.RED : ChatFormatting.GREEN,
                List.of("Entity, hopper, redstone hotspots."), () -> open(player, Page.WARNINGS));
        put(32, Items.CHEST, "Treasury", ChatFormatting.GOLD,
                List.of(money(a.balancer.treasury().money())), () -> open(player, Page.TREASURY));
        put(34, Items.BOOK, "Trade Log", ChatFormatting.WHITE,
                List.of("Recent villager money trades."), () -> open(player, Page.TRADES));

        // This button and Apply Recommendation differ only in the fourth argument to
        // `maybeAnalyze`: false here, true there. Both send the result messages to the clicking
        // admin.
        put(37, Items.CLOCK, "Run Analysis Now", ChatFormatting.YELLOW,
                List.of("Analyse the economy right now."),
                () -> a.maybeAnalyze(a.server(), System.currentTimeMillis(), true, false,
                        msg -> FabricAddon.tell(player, msg)));
        put(39, Items.ANVIL, "Apply Recommendation Now", ChatFormatting.YELLOW,
                List.of("Move prices toward fair now.", "Price protection still applies."),
                () -> a.maybeAnalyze(a.server(), System.currentTimeMillis(), true, true,
                        msg -> FabricAddon.tell(player, msg)));
        // Runs cleanup at once with the clicker's name in the trigger text and reports the removed
        // and kept counts from the returned report.
        put(41, Items.BRUSH, "Smart Cleanup Now", ChatFormatting.YELLOW,
                List.of("Removes old, abandoned ground items", "and stuck arrows. Keeps anything",
                        "important, recent or near players."), () -> {
                   MinecraftServer s = a.server();
                   CleanupReport r = a.runtime.runCleanup(s, false,
                           "manual by " + player.getName().getString());
                   FabricAddon.tell(player, "Smart Cleanup removed " + r.totalRemoved()
                           + " entities, kept " + r.totalKept() + ".");
               });
        // `reloadConfig` returns the text sent back to the admin.
        put(43, Items.REPEATER, "Reload Config", ChatFormatting.YELLOW,
                List.of("Re-read config.json."), () -> FabricAddon.tell(player, a.reloadConfig()));
    }

    /** One screen that answers "is everything ok". */
    private void drawStatus() {
        // Drawn even when the addon is off, since `draw` exempts this page; it reads enabled
        // directly so the header can show either state.
        FabricAddon a = addon();
        boolean on = a.settings().enabled;
        AddonConfig c = a.config();

        put(4, Items.NETHER_STAR, "Simple Eco Addons: " + (on ? "ON" : "OFF"),
                on ? ChatFormatting.GREEN : ChatFormatting.RED,
                List.of("/simpleaddons on|off switches everything.", a.economyStatus()), null);

        List<String> keeperLines = Reports.keeper();
        // Uses the first keeper line as the title and the remaining lines as lore. This needs at
        // least one line: `get(0)` fails on an empty list, and a single line gives empty lore.
        put(19, Items.ARMOR_STAND, keeperLines.get(0), ChatFormatting.LIGHT_PURPLE,
                keeperLines.subList(1, keeperLines.size()), () -> open(player, Page.KEEPER));
        // Fetched once so the title and the three lore lines all come from the same ledger object.
        var t = a.balancer.treasury();
        put(21, Items.GOLD_BLOCK, "Keeper's money (treasury): " + money(t.money()),
                ChatFormatting.GOLD,
                List.of("Received: " + money(t.totalIn()),
                        "Paid out: " + money(t.totalOut()),
                        "Mode: " + t.mode()), () -> open(player, Page.TREASURY));
        put(23, Items.EMERALD, "1 emerald = " + money(a.balancer.rate()), ChatFormatting.GREEN,
                Reports.economy(), () -> open(player, Page.ECONOMY));
        put(25, Items.COMPARATOR, "Optimization: " + a.optimizer.level().title(),
                ChatFormatting.AQUA, Reports.performance(), () -> open(player, Page.OPTIMIZATION));

        // Read-only summary of the switches; each of them is toggled on the Main, Keeper or
        // Modules page, not here.
        put(31, Items.BOOK, "Switches", ChatFormatting.WHITE, List.of(
                "Money-only villagers: " + onOff(c.features.moneyOnlyVillagers),
                "Villager balancing: " + onOff(c.features.villagerBalancing),
                "Server optimization: " + onOff(c.features.serverOptimization),
                "Server Keeper: " + onOff(c.keeper.enabled),
                "Keeper in tab and /list: " + onOff(c.keeper.showInTabList),
                "Keeper in /balance: " + onOff(c.keeper.showBalance),
                "Keeper counted in server list: " + onOff(c.keeper.countAsOnlinePlayer)),
                null);
    }

    /**
     * Gives the ON/OFF label for the switch summary lines.
     */
    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    /** What you see when the addon is off: one button to turn it back on. */
    private void drawOff() {
        // Only the ON button below is clickable; this header is information only.
        put(4, Items.NETHER_STAR, "Simple Eco Addons: OFF", ChatFormatting.RED, List.of(
                "Everything is switched off:",
                "villagers use emeralds, the optimizer",
                "undid its changes, the Keeper left.",
                "Your settings are kept."), null);
        put(22, Ui.colored("lime", "concrete"), "Turn Simple Eco Addons ON",
                ChatFormatting.GREEN, List.of(
                        "Same as /simpleaddons on.",
                        "Every module comes back as you left it."), () -> {
                   // After turning the addon back on, the panel goes to Main whatever page showed
                   // the off screen. `open` re-runs the admin check.
                   addon().setEnabled(true, player.getName().getString());
                   open(player, Page.MAIN);
               });
    }

    // ---- economy dashboard -----------------------------------------------------------

    private void drawEconomy() {
        // The newest economy report; empty until the first analysis has run.
        Optional<EconomyReport> or = addon().balancer.lastReport();
        if (or.isEmpty()) {
            // No snapshot yet: say so instead of showing numbers that are not real.
            put(22, Items.CLOCK, "Collecting...", ChatFormatting.YELLOW,
                    Reports.economy(), null);
            // The rate comes from the balancer rather than the report, so it can be shown before
            // any report exists.
            put(31, Items.EMERALD, "1 emerald = " + money(addon().balancer.rate()),
                    ChatFormatting.GREEN, List.of(), null);
            return;
        }
        EconomyReport r = or.get();

        // Row 1 (10-16) shows wealth figures from the report and row 2 (19-25) shows flow, growth,
        // state and health.
        put(10, Items.GOLD_BLOCK, "Total Server Money: " + money(r.totalMoney()),
                ChatFormatting.GOLD, List.of("Wallets + banks of all players."), null);
        put(11, Items.PLAYER_HEAD, "Active Players: " + r.activePlayers(), ChatFormatting.WHITE,
                List.of("Seen in the last " + addon().config().economy.activePlayerDays + " days.",
                        "Tracked accounts: " + r.trackedPlayers()), null);
        put(12, Items.GOLD_INGOT, "Average Balance: " + money(r.averageBalance()),
                ChatFormatting.YELLOW,
                List.of("Smoothed: " + money(r.smoothedAverage())), null);
        put(13, Items.GOLD_NUGGET, "Median Balance: " + money(r.medianBalance()),
                ChatFormatting.YELLOW,
                List.of("Smoothed: " + money(r.smoothedMedian()),
                        "Prices follow: " + money(r.wealthBasis())), null);
        put(14, Items.DIAMOND, "Richest Player: " + money(r.richestBalance()), ChatFormatting.AQUA,
                List.of(r.richestName()), null);
        put(15, Items.COAL, "Poorest Active Player: " + money(r.poorestActiveBalance()),
                ChatFormatting.GRAY, List.of(), null);
        // `%%` prints a literal percent sign, and `topShare` is a fraction, so 0.42 becomes
        // "Richest 10% own 42%". The root locale keeps the number format the same on every server.
        put(16, Items.NETHERITE_INGOT,
                String.format(Locale.ROOT, "Richest 10%% own %.0f%%", r.topShare() * 100.0),
                ChatFormatting.DARK_PURPLE,
                List.of("Share of money held by the", "richest active players."), null);

        // A null rate means the report has too little history yet, so the label shows
        // "Collecting..." instead of a number.
        put(19, Items.BLAZE_POWDER,
                "Inflation: " + (r.netFlowPercentPerHour() == null
                        ? "Collecting..."
                        : Ui.pct(r.netFlowPercentPerHour()) + "/h"),
                ChatFormatting.RED, List.of("Net new money per hour as a", "share of all money."), null);
        // The 24-hour totals can be null on their own even when the per-hour flow is formatted, so
        // each has its own collecting fallback.
        put(20, Ui.colored("lime", "concrete"),
                "Money Created: " + Reports.flow(r.moneyCreatedPerHour()),
                ChatFormatting.GREEN,
                List.of(r.moneyCreated24h() == null
                        ? "Last 24 h: collecting..."
                        : "Last 24 h: " + money(r.moneyCreated24h())), null);
        put(21, Ui.colored("red", "concrete"),
                "Money Removed: " + Reports.flow(r.moneyRemovedPerHour()),
                ChatFormatting.RED,
                List.of(r.moneyRemoved24h() == null
                        ? "Last 24 h: collecting..."
                        : "Last 24 h: " + money(r.moneyRemoved24h())), null);
        // `growthEstimated` only changes the lore text; the percentage is shown either way once it
        // is not null.
        put(22, Items.EXPERIENCE_BOTTLE,
                "Wealth growth 24 h: " + (r.wealthGrowthPercent24h() == null
                        ? "Collecting..."
                        : Ui.pct(r.wealthGrowthPercent24h())),
                ChatFormatting.GREEN,
                List.of(r.growthEstimated()
                        ? "Estimated (less than 24 h of history)."
                        : "How fast players get richer."), null);
        put(23, Items.COMPASS, "Status: " + r.state().label(), ChatFormatting.WHITE, List.of(), null);

        if (r.health() != null) {
            // Copied into a new list so the fallback line is added locally and the report's own
            // list is left unchanged.
            List<String> reasons = new ArrayList<>(r.health().reasons());
            if (reasons.isEmpty()) {
                reasons.add("No problems found.");
            }
            // Grades the score with green at 80 and above, yellow from 60 to 79, and red below 60;
            // for example, 72 shows yellow.
            put(24, Items.GOLDEN_APPLE, r.health().score() + " / 100 - " + r.health().label(),
                    r.health().score() >= 80 ? ChatFormatting.GREEN
                            : r.health().score() >= 60 ? ChatFormatting.YELLOW : ChatFormatting.RED,
                    reasons, null);
            // Only says whether automatic price changes are on; this icon applies nothing.
            put(25, Items.WRITABLE_BOOK, "Recommendation", ChatFormatting.WHITE,
                    List.of(r.health().recommendation(),
                            addon().config().features.automaticPriceChanges
                                    ? "Applied automatically (protected)."
                                    : "Automatic Price Changes is off."), null);
        }

        // Shown whether or not a report exists, and it leads to the Balancing page for manual
        // changes.
        put(31, Items.EMERALD, "1 emerald = " + money(addon().balancer.rate()), ChatFormatting.GREEN,
                Reports.rate(), () -> open(player, Page.BALANCING));
    }

    // ---- villager balancing ----------------------------------------------------------

    private void drawBalancing() {
        FabricAddon a = addon();
        AddonConfig c = a.config();
        // Read once per draw; both rate buttons compute from this captured value, and each redraws
        // afterwards so the next click uses the new rate.
        long rate = a.balancer.rate();

        put(10, Items.EMERALD, "1 emerald = " + money(rate), ChatFormatting.GREEN, Reports.rate(), null);
        put(11, Ui.colored("lime", "dye"), "+5%", ChatFormatting.GREEN,
                List.of("Set the rate manually (clamped to", "the min/max limits)."), () -> {
                    // Raises by 5 % but by at least 1: rate 10 gives round(10.5) = 11; rate 5
                    // gives round(5.25) = 5, and the floor of rate + 1 makes it 6. The balancer
                    // may clamp the request, so the message shows `applied()`, not the requested
                    // value.
                    RateUpdate u = a.balancer.setRateManually(Math.max(rate + 1, Math.round(rate * 1.05)),
                            player.getName().getString(), System.currentTimeMillis());
                    FabricAddon.tell(player, "1 emerald = " + money(u.applied()));
                    draw();
                });
        put(12, Ui.colored("red", "dye"), "-5%", ChatFormatting.RED,
                List.of("Set the rate manually (clamped to", "the min/max limits)."), () -> {
                    // Lowers by 5 % but by at least 1, never below 1: rate 5 gives min(4,
                    // round(4.75) = 5) = 4; rate 1 gives min(0, 1) = 0, which is raised to 1.
                    RateUpdate u = a.balancer.setRateManually(Math.max(1, Math.min(rate - 1, Math.round(rate * 0.95))),
                            player.getName().getString(), System.currentTimeMillis());
                    FabricAddon.tell(player, "1 emerald = " + money(u.applied()));
                    draw();
                });

        put(13, Items.PAPER, "Limits", ChatFormatting.WHITE, List.of(
                "Minimum: " + money(c.pricing.minMoneyPerEmerald),
                "Maximum: " + money(c.pricing.maxMoneyPerEmerald)), null);
        put(14, Items.CLOCK, "Update interval: " + c.pricing.priceUpdateIntervalMinutes + " min",
                ChatFormatting.WHITE,
                List.of("Analysis every " + c.economy.analysisIntervalMinutes + " min."), null);
        put(15, Items.SHIELD, "Max change per update", ChatFormatting.WHITE, List.of(
                "Up: " + Ui.dec(c.pricing.maxIncreasePercentPerUpdate) + "%",
                "Down: " + Ui.dec(c.pricing.maxDecreasePercentPerUpdate) + "%"), null);

        // The per-category price table: vanilla range -> money price.
        List<CategoryBand> bands = c.pricing.categories;
        // Shows at most six bands, in slots 19-24; further categories in the config are not
        // listed.
        for (int i = 0; i < Math.min(6, bands.size()); i++) {
            var b = bands.get(i);
            // The cast makes the whole product double before rounding. For example, max 8 emeralds
            // at rate 100 with multiplier 1.5 gives 1200.
            long example = Math.round((double) b.maxEmeralds * rate * b.multiplier);
            put(19 + i, Items.NAME_TAG, b.name, ChatFormatting.AQUA, List.of(
                    b.minEmeralds + "-" + b.maxEmeralds + " emeralds in vanilla",
                    "Multiplier x" + Ui.dec(b.multiplier),
                    b.maxEmeralds + " emeralds now cost " + money(example)), null);
        }

        // The sell payout factor: scales the money a villager pays per emerald.
        double sell = TradePricer.effectiveSellFactor(c, a.balancer.state());
        // Shows the factor as a whole percent, e.g. 0.8 shows 80 %. The per-emerald payout is
        // floored at 1: rate 100 with 0.8 gives 80, and rate 1 with 0.3 rounds to 0, which becomes
        // 1.
        put(28, Items.WHEAT,
                "Sell payout: " + Math.round(sell * 100) + "% of the rate",
                ChatFormatting.YELLOW,
                List.of("When a villager pays emeralds,",
                        "it pays " + money(Math.max(1, Math.round(rate * sell))) + " per emerald.",
                        c.features.inflationProtection
                                ? "Inflation Protection may lower it."
                                : "Inflation Protection is off."), null);
    }

    // ---- server optimization ---------------------------------------------------------

    private static ChatFormatting grade(boolean good, boolean bad) {
        // Bad is checked first, so it wins when both flags are true; neither flag gives yellow.
        return bad ? ChatFormatting.RED : good ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
    }

    private void drawOptimization() {
        FabricAddon a = addon();
        AddonConfig c = a.config();
        Optional<PerformanceSample> os = a.optimizer.monitor().latest();

        if (os.isPresent()) {
            PerformanceSample s = os.get();
            // TPS of 19 or more is green, below 15 is red, and anything in between is yellow.
            put(10, Items.CLOCK, "TPS: " + Reports.tps(s.tps()), grade(s.tps() >= 19, s.tps() < 15),
                    List.of("Measured from real tick times."), null);
            put(11, Items.REPEATER, "MSPT: " + Ui.dec(s.mspt()) + " ms",
                    grade(s.mspt() <= 40, s.mspt() > 50),
                    List.of("Average of the last 100 ticks."), null);
            // A non-positive maximum gives 0 % instead of dividing by it; 3000 of 4000 MB is 75 %,
            // which grades yellow (above 70, not above 90).
            double ram = s.maxMemoryMb() <= 0 ? 0
                    : s.usedMemoryMb() * 100.0 / s.maxMemoryMb();
            put(12, Items.IRON_BLOCK, "RAM: " + Ui.num(s.usedMemoryMb()) + " / "
                    + Ui.num(s.maxMemoryMb()) + " MB", grade(ram <= 70, ram > 90), List.of(), null);
            // A negative load reads "n/a"; it still goes through `grade`, where it counts as at or
            // below 0.6 and shows green.
            put(13, Items.REDSTONE, "CPU: " + (s.cpuLoad() < 0 ? "n/a"
                    : Math.round(s.cpuLoad() * 100) + "%"),
                    grade(s.cpuLoad() <= 0.6, s.cpuLoad() > 0.9), List.of("This server process."), null);
            // Negative counts mean no scan value, so they are printed as "-".
            put(14, Items.ZOMBIE_HEAD, "Entities: " + (s.entities() < 0 ? "-" : Ui.num(s.entities())),
                    ChatFormatting.WHITE, List.of("From the last scan."), null);
            put(15, Items.GRASS_BLOCK, "Loaded Chunks: " + (s.loadedChunks() < 0 ? "-" : Ui.num(s.loadedChunks())),
                    ChatFormatting.WHITE, List.of(), null);
            // The addon's share of tick time: 0.5 ms of a 25 ms tick is 2 %, which is neither
            // below 2 nor above 10, so it grades yellow. An MSPT of zero or less gives 0.
            double share = s.mspt() <= 0 ? 0 : (s.addonMsPerTick() * 100.0 / s.mspt());
            put(16, Items.EMERALD,
                    String.format(Locale.ROOT, "Economy Tasks: %.1f%% Server Load", share),
                    grade(share < 2, share > 10),
                    List.of(String.format(Locale.ROOT,
                            "%.3f ms per tick (measured)", s.addonMsPerTick())), null);
            put(24, Items.ROTTEN_FLESH, "Dropped Items: " + (s.droppedItems() < 0 ? "-" : Ui.num(s.droppedItems())),
                    ChatFormatting.WHITE, List.of(), null);
            put(25, Items.HOPPER, "Hoppers: " + (s.hoppers() < 0 ? "-" : Ui.num(s.hoppers())),
                    ChatFormatting.WHITE, List.of(), null);
        } else {
            // Without a sample, a single placeholder takes the middle of row 1 and the other
            // gauges stay filler.
            put(13, Items.CLOCK, "Collecting samples...", ChatFormatting.YELLOW, List.of(), null);
        }

        // The level itself, and what it does.
        var level = a.optimizer.level();
        // Green only at the NORMAL level; every other level is gold.
        put(19, Items.BEACON, level.title(), level == OptimizationLevel.NORMAL
                        ? ChatFormatting.GREEN : ChatFormatting.GOLD,
                List.of(level.description()), null);

        // Any mode string other than exactly "MANUAL" counts as auto, and a click writes the
        // opposite of what was shown.
        boolean auto = !"MANUAL".equals(c.optimizer.mode);
        put(20, Items.LEVER, "Mode: " + (auto ? "Auto Optimize" : "Manual"), ChatFormatting.WHITE,
                List.of("Auto picks the safest level from TPS.", "Click to switch."), () -> {
                    a.updateConfig(x -> x.optimizer.mode = auto ? "MANUAL" : "AUTO");
                    draw();
                });
        put(21, Items.TARGET, "Manual level: " + c.optimizer.manualLevel, ChatFormatting.WHITE,
                List.of("Used in Manual mode.", "Click to cycle 0-4."), () -> {
                    // Cycles 0, 1, 2, 3, 4 and back to 0, reading the current config value rather
                    // than the one shown.
                    a.updateConfig(x -> x.optimizer.manualLevel = (x.optimizer.manualLevel + 1) % 5);
                    draw();
                });

        // The first measured result: a real before/after pair.
        List<MeasuredResult> results = a.optimizer.measuredResults();
        if (results.isEmpty()) {
            put(23, Items.EXPERIENCE_BOTTLE, "Optimization Result", ChatFormatting.WHITE,
                    List.of("No measured change yet.",
                            "Only real before/after numbers are shown."), null);
        } else {
            // Only the first entry of the optimizer's list is shown; which result that is depends
            // on the list's order.
            MeasuredResult m = results.get(0);
            put(23, Items.EXPERIENCE_BOTTLE, "Optimization Result", ChatFormatting.GREEN, List.of(
                    m.label(),
                    "Before: " + Ui.dec(m.beforeTps()) + " TPS / " + Ui.dec(m.beforeMspt()) + " ms",
                    "After: " + Ui.dec(m.afterTps()) + " TPS / " + Ui.dec(m.afterMspt()) + " ms",
                    m.workloadReducedPercent() > 0
                            ? String.format(Locale.ROOT,
                            "Estimated workload reduced: %.0f%%", m.workloadReducedPercent())
                            : "No measurable improvement"), null);
        }

        // Clicking the chunk summary leads to the Warnings page, which lists entries from this
        // same report.
        ChunkReport cr = a.optimizer.chunkReport();
        put(28, Items.MAP, "Loaded Chunks: " + Ui.num(cr.loadedChunks()), ChatFormatting.WHITE,
                List.of("Potentially unnecessary: " + Ui.num(cr.potentiallyUnnecessary()),
                        "(no real player nearby, not force-loaded)"), () -> open(player, Page.WARNINGS));

        List<String> cleanup = new ArrayList<>();
        // Lists the last run's counts and trigger, or "Not run yet", followed by the automatic
        // cleanup setting.
        a.optimizer.lastCleanup().ifPresentOrElse(r -> {
            cleanup.add((r.dryRun() ? "Dry run: " : "") + r.totalRemoved()
                    + " removed, " + r.totalKept() + " kept");
            cleanup.add("Trigger: " + r.trigger());
        }, () -> cleanup.add("Not run yet."));
        cleanup.add(c.optimizer.cleanup.enabled
                ? "Automatic at level " + c.optimizer.cleanup.autoAtLevel + "+"
                : "Automatic cleanup is off.");
        put(30, Items.BRUSH, "Smart Cleanup", ChatFormatting.WHITE, cleanup, null);

        // Save coalescer stats, only while it is enabled.
        if (SaveCoalescer.enabled()) {
            put(32, Items.WRITABLE_BOOK, "Database Optimizer", ChatFormatting.WHITE,
                    List.of(SaveCoalescer.stats()), null);
        }
    }

    /** One module row: toggles on a click, states its job in the lore. */
    private void module(int slot, Item icon, String name, String id, String description) {
        // Reads the state once at draw time; the click writes `!on` from this captured value
        // rather than re-reading the config.
        boolean on = addon().config().optimizer.moduleEnabled(id);
        List<String> lore = new ArrayList<>(List.of(
                description,
                "",
                "Click to turn " + (on ? "OFF" : "ON")));
        put(slot,
                Ui.icon(icon, name + ": " + (on ? "ON" : "OFF"),
                        on ? ChatFormatting.GREEN : ChatFormatting.RED, lore),
                () -> {
                    addon().updateConfig(x -> {
                        // Turning the "cleanup" module on or off also sets the separate cleanup
                        // flag, so the two settings cannot drift apart from this row.
                        x.optimizer.modules.put(id, !on);
                        if ("cleanup".equals(id)) {
                            x.optimizer.cleanup.enabled = !on;
                        }
                    });
                    draw();
                });
    }

    /**
     * Row 2 (19-25) holds seven module rows built by `module`; row 3 holds cleanup and the two
     * finer switches.
     */
    private void drawModules() {
        AddonConfig c = addon().config();
        // Each id string here is the key written into `optimizer.modules` and read by
        // `moduleEnabled`.
        module(19, Items.EMERALD, "Economy Optimizer", "economy",
                "Economy analysis runs off the server thread.");
        module(20, Items.ZOMBIE_HEAD, "Entity Optimizer", "entity",
                "Item merging, far-mob AI throttling.");
        module(21, Items.GRASS_BLOCK, "Chunk Optimizer", "chunk",
                "Chunk reports; simulation distance step-down.");
        module(22, Items.HOPPER, "Hopper Optimizer", "hopper",
                "Idle empty hoppers are checked less often.");
        module(23, Items.REDSTONE, "Redstone Optimizer", "redstone",
                "Measures redstone hotspots.");
        module(24, Items.BOOKSHELF, "Database Optimizer", "database",
                "Batched, async, atomic saves.");
        module(25, Items.ENDER_EYE, "Network Optimizer", "network",
                "View distance step-down in emergencies.");
        // Cleanup is its own row: it keeps the cleanup flag and the module entry in step.
        put(31, Ui.icon(
                        c.optimizer.cleanup.enabled ? Ui.colored("lime", "dye") : Ui.colored("gray", "dye"),
                        "Smart Cleanup: " + (c.optimizer.cleanup.enabled ? "ON" : "OFF"),
                        c.optimizer.cleanup.enabled ? ChatFormatting.GREEN : ChatFormatting.RED,
                        List.of("Automatic removal of old, abandoned",
                                "ground items and stuck arrows.",
                                "Destructive, so OFF by default.")),
                () -> {
                    // Unlike `module`, this flips the flag from the current config and then copies
                    // the new flag into the modules map, so the two always end equal.
                    addon().updateConfig(x -> {
                        x.optimizer.cleanup.enabled = !x.optimizer.cleanup.enabled;
                        x.optimizer.modules.put("cleanup", x.optimizer.cleanup.enabled);
                    });
                    draw();
                });
        // Redstone throttle has its own config flag besides the module.
        toggle(32, "Redstone Throttle", c.optimizer.redstone.throttleEnabled,
                "Caps extreme redstone machines at level " + c.optimizer.redstone.throttleAtLevel + "+.",
                x -> x.optimizer.redstone.throttleEnabled = !x.optimizer.redstone.throttleEnabled);
        // The lore quotes the configured delay, so it follows config changes on the next draw.
        toggle(33, "Simple Eco save coalescing", c.optimizer.database.coalesceSimpleEcoSaves,
                "At most one Simple Eco file write per "
                        + c.optimizer.database.simpleEcoMaxDelaySeconds + " s.",
                x -> x.optimizer.database.coalesceSimpleEcoSaves = !x.optimizer.database.coalesceSimpleEcoSaves);
    }

    // ---- warnings --------------------------------------------------------------------

    private void drawWarnings() {
        // Comes from the same chunk report as the bell count on Main.
        List<String> warnings = addon().optimizer.chunkReport().warnings();
        if (warnings.isEmpty()) {
            put(22, Ui.colored("lime", "dye"), "No warnings", ChatFormatting.GREEN,
                    List.of("Nothing unusual in the last scan."), null);
            return;
        }
        // At most 28 warnings are shown, one per list slot; any beyond that are not listed.
        for (int i = 0; i < Math.min(LIST_SLOTS.length, warnings.size()); i++) {
            String w = warnings.get(i);
            // The title runs up to and including the first ')', e.g. "Hopper hotspot (x 10) at
            // spawn" gives "Hopper hotspot (x 10)". If there is no ')' or it is the first
            // character, the title is "Warning"; the full text always goes into the lore.
            int cut = w.indexOf(')');
            String title = cut > 0 ? w.substring(0, cut + 1) : "Warning";
            put(LIST_SLOTS[i], Items.PAPER, title, ChatFormatting.RED, wrap(w), null);
        }
    }

    /** Breaks a long warning into short lines a tooltip can show. */
    private static List<String> wrap(String text) {
        // Fills lines greedily by whole words; an empty text yields an empty list.
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // Breaks before a word when it would push the line past 38 characters. The joining
            // space is not counted, so a line can reach 39.
            if (line.length() + word.length() > 38) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            out.add(line.toString());
        }
        return out;
    }

    // ---- server keeper ---------------------------------------------------------------

    private void drawKeeper() {
        FabricAddon a = addon();
        AddonConfig.Keeper k = a.config().keeper;
        // Status is taken at the current time, so its detail text is fresh on every redraw.
        KeeperSupervisor.Status s = a.keeperSupervisor.status(System.currentTimeMillis());

        // Green only while the keeper is ONLINE; every other state is yellow.
        put(10, Items.ARMOR_STAND, "Server Keeper: " + s.detail(),
                s.state() == KeeperSupervisor.State.ONLINE ? ChatFormatting.GREEN : ChatFormatting.YELLOW,
                Reports.keeper(), null);
        toggle(12, "Keeper enabled", k.enabled, "Keep a server-side player online 24/7.",
                x -> x.keeper.enabled = !x.keeper.enabled);
        toggle(13, "Auto Rejoin", k.autoRejoin, "Reconnect automatically if he leaves.",
                x -> x.keeper.autoRejoin = !x.keeper.autoRejoin);
        toggle(15, "Count in server list", k.countAsOnlinePlayer,
                "Server list shows him as 1 player (for hosts that stop empty servers).",
                x -> x.keeper.countAsOnlinePlayer = !x.keeper.countAsOnlinePlayer);
        toggle(19, "Show in tab list", k.showInTabList,
                "Players see him in tab and /list (still an invisible spectator).",
                x -> x.keeper.showInTabList = !x.keeper.showInTabList);
        toggle(20, "Show in /balance", k.showBalance,
                "He gets a Simple Eco account that shows the treasury (also in /baltop).",
                x -> x.keeper.showBalance = !x.keeper.showBalance);
        toggle(21, "Load chunks around him", k.loadChunks,
                "Off saves RAM: nothing around him is loaded or ticked.",
                x -> x.keeper.loadChunks = !x.keeper.loadChunks);
        // Read-only: the position comes from the config and is not editable here.
        put(14, Items.COMPASS, "Position", ChatFormatting.WHITE,
                List.of(k.dimension, "x " + Ui.dec(k.x) + "  y " + Ui.dec(k.y) + "  z " + Ui.dec(k.z),
                        "Edit in config.json (keeper section)."), null);
        var t = a.balancer.treasury();
        put(16, Items.CHEST, "Treasury: " + money(t.money()), ChatFormatting.GOLD,
                List.of("Received: " + money(t.totalIn()),
                        "Paid out: " + money(t.totalOut())), () -> open(player, Page.TREASURY));
    }

    // ---- treasury --------------------------------------------------------------------

    private void drawTreasury() {
        // The ledger is fetched once for the whole page, so all figures come from the same object.
        TreasuryLedger t = addon().balancer.treasury();
        put(10, Items.GOLD_BLOCK, "Treasury: " + money(t.money()), ChatFormatting.GOLD,
                List.of("The house every villager trade", "settles against."), null);
        put(11, Ui.colored("lime", "concrete"), "Received: " + money(t.totalIn()),
                ChatFormatting.GREEN, List.of(), null);
        put(12, Ui.colored("red", "concrete"), "Paid out: " + money(t.totalOut()),
                ChatFormatting.RED, List.of(), null);

        // The mode is read from the ledger, but a click writes the opposite into the config's
        // `treasury.mode`; the redraw shows whatever mode the ledger then reports.
        boolean limited = t.mode() == TreasuryLedger.Mode.LIMITED;
        put(13, Items.COMPARATOR, "Mode: " + t.mode(), ChatFormatting.WHITE, List.of(
                limited ? "Sells are refused when the treasury" : "The house always pays (like vanilla",
                limited ? "cannot cover the payout." : "villagers always have emeralds).",
                "Click to switch."), () -> {
            addon().updateConfig(x -> x.treasury.mode = limited ? "UNLIMITED" : "LIMITED");
            draw();
        });

        // Hoarded items, as many as fit.
        int[] stockSlots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        // Requests no more entries than there are stock slots, and fills only as many slots as
        // entries come back.
        List<Map.Entry<String, Long>> stock = t.topStock(stockSlots.length);
        for (int i = 0; i < stock.size(); i++) {
            put(stockSlots[i], Ui.item(stock.get(i).getKey()),
                    Ui.pretty(stock.get(i).getKey()), ChatFormatting.WHITE,
                    List.of("Held: " + Ui.num(stock.get(i).getValue())), null);
        }

        // Up to seven recent flows fill the last inner row, slots 37-43.
        List<TreasuryLedger.Flow> flows = t.recentFlows(7);
        for (int i = 0; i < flows.size(); i++) {
            TreasuryLedger.Flow f = flows.get(i);
            // Positive and zero amounts show "+" in green; negative ones show "-" with the
            // absolute value in red. A flow without an item gets an empty middle lore line.
            put(37 + i, Items.PAPER,
                    (f.amount() >= 0 ? "+" : "-") + money(Math.abs(f.amount())),
                    f.amount() >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED,
                    List.of(f.reason(),
                            f.itemId() == null ? "" : f.count() + "x " + Ui.pretty(f.itemId()),
                            TIME.format(Instant.ofEpochMilli(f.atMillis()))), null);
        }
    }

    // ---- trade log -------------------------------------------------------------------

    private void drawTrades() {
        // Asks for at most one trade per list slot. The loop below indexes `LIST_SLOTS` by the
        // returned size, so it relies on `recent` not exceeding that count.
        List<TradeRecord> trades = addon().balancer.trades().recent(LIST_SLOTS.length);
        if (trades.isEmpty()) {
            put(22, Items.BOOK, "No money trades yet", ChatFormatting.GRAY, List.of(), null);
            return;
        }
        for (int i = 0; i < trades.size(); i++) {
            TradeRecord r = trades.get(i);
            // BUY reads "bought" in gold; every other kind reads "sold" in green.
            String verb = r.kind() == MoneyOffer.Kind.BUY ? "bought" : "sold";
            put(LIST_SLOTS[i], Ui.item(r.itemId()),
                    r.playerName() + " " + verb + " " + r.count() + "x " + Ui.pretty(r.itemId()),
                    r.kind() == MoneyOffer.Kind.BUY ? ChatFormatting.GOLD : ChatFormatting.GREEN,
                    List.of("For " + money(r.money()),
                            "Rate: " + money(r.rate()) + " per emerald",
                            "Category: " + r.category(),
                            r.profession() + (r.villagerLevel() > 0 ? " level " + r.villagerLevel() : ""),
                            TIME.format(Instant.ofEpochMilli(r.atMillis()))), null);
        }
    }

    // ---- menu container: no item movement, only button clicks ------------------------

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player clicker) {
        // Only the admin the panel was built for can trigger anything.
        if (clicker != player) {
            return;
        }
        // Slots 0-53 are the panel; any click there returns without calling super, so panel items
        // never move. At most, the slot's action runs.
        if (slotIndex >= 0 && slotIndex < 54) {
            Runnable action = actions.get(slotIndex);
            if (action != null) {
                // Plays the click sound at the admin's position before the action runs; a null
                // source player means nearby players hear it too.
                player.level().playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(),
                        SoundSource.PLAYERS, 0.3f, 1.2f);
                // A failing action is logged and reported to the admin, and the panel stays open.
                try {
                    action.run();
                } catch (RuntimeException e) {
                    FabricAddon.INSTANCE.log.error("Admin panel action failed", e);
                    FabricAddon.tell(player, "§cThat action failed: " + e.getMessage());
                }
            }
            return;
        }
        // Swallow inventory clicks that would move items into or out of the menu.
        if (input == ContainerInput.QUICK_MOVE
                || input == ContainerInput.PICKUP_ALL
                || input == ContainerInput.QUICK_CRAFT) {
            return;
        }
        // Other clicks in the player's own inventory slots, or outside the slots, get normal
        // vanilla handling.
        super.clicked(slotIndex, button, input, clicker);
    }

    /**
     * Returns EMPTY, so a shift-click moves nothing in either direction.
     */
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Lets a double-click collect pick only from slots outside the panel container.
        return slot.container != box && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Lets drags place items only into slots outside the panel container.
        return slot.container != box && super.canDragTo(slot);
    }

    @Override
    public boolean stillValid(Player p) {
        // Always returns true, so the panel stays open until the admin closes it or a new page
        // replaces it.
        return true;
    }

    @Override
    public void removed(Player p) {
        // Leaving `OPEN` here stops `refreshAll` from drawing into a panel nobody sees.
        super.removed(p);
        OPEN.remove(this);
    }
}

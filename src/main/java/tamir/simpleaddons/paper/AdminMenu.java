/*
 * Builds the staff panel as one inventory menu whose contents depend on a Page value. Each page
 * draws read-only items and clickable buttons from the plugin's config, balancer, optimizer,
 * keeper, treasury and trade log. Buttons that change settings pass a mutator to
 * plugin.updateConfig and then redraw, while buttons that move between pages open a new AdminMenu
 * for the target page. Every click first checks that the viewer is still an admin, and pages
 * flagged live are redrawn on the periodic refresh. economyRows and cleanupSummary are static and
 * need only the plugin or a report, not a menu instance.
 */
package tamir.simpleaddons.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.config.CategoryBand;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.economy.HealthScore;
import tamir.simpleaddons.core.keeper.KeeperSupervisor;
import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.core.optimize.ChunkReport;
import tamir.simpleaddons.core.optimize.CleanupReport;
import tamir.simpleaddons.core.optimize.MeasuredResult;
import tamir.simpleaddons.core.optimize.OptimizationLevel;
import tamir.simpleaddons.core.optimize.PerformanceSample;
import tamir.simpleaddons.core.pricing.RateUpdate;
import tamir.simpleaddons.core.service.BalancerService;
import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.OfferView;
import tamir.simpleaddons.core.trade.TradePricer;
import tamir.simpleaddons.core.treasury.TreasuryLedger;

/**
 * The staff panel: one menu with a page switcher.
 */
final class AdminMenu extends AddonMenu {

    /**
     * The pages the panel can show. Each constant carries the inventory title the constructor
     * renders and the live flag that periodicRefresh checks. MODULES, WARNINGS and TRADES are not
     * live, so their contents only change on a click that redraws or when the page is opened
     * again.
     */
    enum Page {
        MAIN("Simple Eco Addons", true),
        ECONOMY("Economy Dashboard", true),
        BALANCING("Villager Balancing", true),
        OPTIMIZATION("Server Optimization", true),
        MODULES("Optimization Modules", false),
        WARNINGS("Warnings", false),
        KEEPER("Server Keeper", true),
        TREASURY("Treasury", true),
        TRADES("Trade Log", false),
        STATUS("Simple Eco Addons Status", true);

        /**
         * Plain title text. The constructor turns it into a dark gray component for the inventory
         * header.
         */
        final String title;
        final boolean live; // re-rendered on the periodic refresh

        Page(String title, boolean live) {
            this.title = title;
            this.live = live;
        }
    }

    /**
     * Fixed for the life of this menu. Switching pages never changes this field: go opens a new
     * AdminMenu built for the other page.
     */
    private final Page page;

    /**
     * Private so that callers go through open, which builds the menu and shows it in one step.
     */
    private AdminMenu(SimpleAddonsPlugin plugin, Player viewer, Page page) {
        super(plugin, viewer, Texts.text(page.title, NamedTextColor.DARK_GRAY));
        this.page = page;
    }

    /**
     * The only way to create and show the panel. It is also what go uses to switch pages.
     */
    static void open(SimpleAddonsPlugin plugin, Player player, Page page) {
        new AdminMenu(plugin, player, page).open();
    }

    /**
     * The admin check runs on every click, not only when the menu opens. A viewer who loses admin
     * rights while the menu is open cannot press anything.
     */
    @Override
    void handleClick(int rawSlot, ClickType click) {
        if (!plugin.isAdmin(viewer)) {
            // The close is handed to plugin.sync instead of being called in place. The click is
            // then dropped without reaching the slot handlers in the superclass.
            plugin.sync(viewer::closeInventory);
            return;
        }
        super.handleClick(rawSlot, click);
    }

    @Override
    void periodicRefresh() {
        // Non-live pages are skipped, so their contents stay as last drawn between clicks.
        if (page.live) redraw();
    }

    @Override
    protected void draw() {
        // Master switch: when off, the page is a switch-only screen.
        // /simpleaddons status stays available so the admin keeps control.
        if (!plugin.settings().enabled && page != Page.STATUS) {
            // The off screen replaces every page except STATUS. The draw returns before the Back
            // button is placed, so the only ways out are the ON button or Close.
            drawOff();
            button(49, Texts.item(Material.BARRIER, "Close", Texts.BAD, List.of()),
                    c -> viewer.closeInventory());
            return;
        }
        // The switch covers all ten Page constants, and each draw method fills only its own slots.
        // Slots 45 and 49 stay free for the navigation buttons placed below.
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
        // Every page except MAIN gets Back at slot 45. Close at slot 49 is placed on all pages,
        // including the off screen.
        if (page != Page.MAIN) {
            button(45, Texts.item(Material.ARROW, "Back", Texts.VALUE, List.of()),
                    c -> go(Page.MAIN));
        }
        button(49, Texts.item(Material.BARRIER, "Close", Texts.BAD, List.of()),
                c -> viewer.closeInventory());
    }

    /**
     * Opens a new menu instance for the target page instead of redrawing this one, because the
     * page field cannot change.
     */
    private void go(Page p) {
        open(plugin, viewer, p);
    }

    /** A boolean toggle button that flips one config field and re-renders. */
    private void toggle(int slot, Material material, String name, boolean on,
                        List<String> lore, Consumer<AddonConfig> flip) {
        // A null material selects the plain Texts.toggle look, which the feature and keeper
        // switches use. A non-null material selects the module style built by moduleToggle.
        ItemStack item = material == null
                ? Texts.toggle(name, on, lore)
                : moduleToggle(material, name, on, lore);
        // The on flag only decides how the button looks at draw time. The flip mutator must invert
        // the field itself, and it reads the config passed to updateConfig when clicked, not the
        // value that was drawn. The redraw afterwards shows the new state.
        button(slot, item, c -> {
            plugin.updateConfig(flip);
            redraw();
        });
    }

    /**
     * Builds the module-style switch. The lore is copied into an ArrayList first because callers
     * pass List.of lists, which cannot be changed. Example: material HOPPER, name "Hopper
     * Optimizer" and on=true give the title "Hopper Optimizer: ON" in the GOOD color, with a blank
     * line and "Click to turn OFF." added to the lore.
     */
    private static ItemStack moduleToggle(Material material, String name, boolean on,
                                          List<String> lore) {
        List<String> l = new ArrayList<>(lore);
        l.add("");
        l.add("Click to turn " + (on ? "OFF" : "ON") + ".");
        return Texts.item(material, name + ": " + (on ? "ON" : "OFF"),
                on ? Texts.GOOD : Texts.BAD, l);
    }

    // ---- Status
    private void drawStatus() {
        // The time is taken once so that the keeper status lines use the same moment throughout.
        long now = System.currentTimeMillis();
        // This page is drawn even when the master switch is off, so it reads both the enabled flag
        // and the full config.
        boolean on = plugin.settings().enabled;
        AddonConfig c = plugin.config();

        set(4, Texts.item(Material.NETHER_STAR,
                "Simple Eco Addons: " + (on ? "ON" : "OFF"), on ? Texts.GOOD : Texts.BAD,
                List.of("/simpleaddons on|off switches everything.",
                        "Simple Eco: " + (plugin.ecoReady() ? "found" : "not found"))));

        // Keeper
        List<String> k = plugin.keeper().statusLines(now);
        // The first status line becomes the item name and the rest become the lore. This relies on
        // statusLines returning at least one line.
        button(19, Texts.item(Material.ARMOR_STAND, k.get(0), Texts.VALUE, k.subList(1, k.size())),
                click -> go(Page.KEEPER));

        // Treasury: money + total in/out + mode
        TreasuryLedger t = plugin.balancer().treasury();
        // Summarises the treasury money, totals and mode. Clicking it opens the Treasury page.
        button(21, Texts.item(Material.GOLD_BLOCK, "Keeper's money (treasury): " + plugin.money(t.money()),
                        Texts.TITLE, List.of(
                                "Total in: " + plugin.money(t.totalIn()),
                                "Total out: " + plugin.money(t.totalOut()),
                                "Mode: " + t.mode())),
                click -> go(Page.TREASURY));

        // Economy: emerald rate + health score
        button(23, Texts.item(Material.EMERALD, "1 emerald = " + plugin.money(plugin.balancer().rate()),
                        Texts.GOOD, List.of("Health: " + healthText(
                                plugin.balancer().lastReport().orElse(null)))),
                click -> go(Page.ECONOMY));

        // Optimization: level + mode
        button(25, Texts.item(Material.COMPARATOR,
                        "Optimization: " + plugin.optimizer().level().title(), Texts.VALUE,
                        List.of("Mode: " + c.optimizer.mode)),
                click -> go(Page.OPTIMIZATION));

        // Switches
        set(31, Texts.item(Material.BOOK, "Switches", Texts.VALUE, List.of(
                "Money-only villagers: " + onOff(c.features.moneyOnlyVillagers),
                "Villager balancing: " + onOff(c.features.villagerBalancing),
                "Server optimization: " + onOff(c.features.serverOptimization),
                "Server Keeper: " + onOff(c.keeper.enabled),
                "Keeper in tab and /list: " + onOff(c.keeper.showInTabList),
                "Keeper in /balance: " + onOff(c.keeper.showBalance))));
    }

    /**
     * The off screen is built only from fixed text and one button. It reads nothing from the
     * modules, which are switched off at this point.
     */
    private void drawOff() {
        set(4, Texts.item(Material.NETHER_STAR, "Simple Eco Addons: OFF", Texts.BAD, List.of(
                "Everything is switched off:",
                "villagers use emeralds, the optimizer",
                "undid its changes, the Keeper left.",
                "Your settings are kept.")));
        // The ON button passes the viewer's name to setEnabled and then opens MAIN as a new menu.
        // With the switch now on, the full main page is drawn.
        button(22, Texts.item(Material.LIME_CONCRETE, "Turn Simple Eco Addons ON", Texts.GOOD,
                        List.of("Same as /simpleaddons on.",
                                "Every module comes back as you left it.")),
                c -> {
                    // This runs before go, so the new menu draws with the switch already enabled.
                    plugin.setEnabled(true, viewer.getName());
                    go(Page.MAIN);
                });
    }

    // ---- Main menu ----------------------------------------------------
    private void drawMain() {
        // This config snapshot only supplies the values shown on the page. The toggle mutators
        // below work on the config that updateConfig hands them, so a click flips whatever the
        // value is at that moment.
        AddonConfig c = plugin.config();
        long now = System.currentTimeMillis();

        // The header lore gathers the Simple Eco presence, the emerald rate, the health text, the
        // optimizer level and the keeper state into one summary item.
        List<String> lore = new ArrayList<>();
        lore.add("Simple Eco: " + (plugin.ecoReady() ? "found" : "not found"));
        lore.add("Emerald rate: " + plugin.money(plugin.balancer().rate()) + " per emerald");
        lore.add("Health: " + healthText(plugin.balancer().lastReport().orElse(null)));
        lore.add("Optimization: " + plugin.optimizer().level().title());
        lore.add("Server Keeper: " + keeperLine(now));
        set(4, Texts.item(Material.NETHER_STAR, "Simple Eco Addons", Texts.TITLE, lore));

        // Opens the STATUS page, which stays reachable even when the master switch is off.
        button(6, Texts.item(Material.SPYGLASS, "Status", Texts.VALUE,
                        List.of("Everything at a glance.", "Same as /simpleaddons status.")),
                click -> go(Page.STATUS));
        // The OFF button sets the master switch off and redraws this same menu. The redraw runs
        // draw again, which shows the off screen once settings report the switch disabled.
        button(8, Texts.item(Material.RED_CONCRETE, "Turn Simple Eco Addons OFF", Texts.BAD,
                        List.of("Same as /simpleaddons off.",
                                "Stops every module and the Keeper.",
                                "Your settings are kept.")),
                click -> {
                    // The viewer's name goes with the change, as it does for the ON button on the
                    // off screen.
                    plugin.setEnabled(false, viewer.getName());
                    redraw();
                });

        // ---- pages
        button(10, Texts.item(Material.GOLD_INGOT, "Economy Dashboard", Texts.TITLE,
                List.of("Money, players, inflation and the health score.")), click -> go(Page.ECONOMY));
        // Slots 10, 12, 14 and 16 open the four main pages. The keeper button's lore is the same
        // line that keeperLine builds for the header.
        button(12, Texts.item(Material.EMERALD, "Villager Balancing", Texts.GOOD,
                List.of("Money-per-emerald rate, protection, categories.")), click -> go(Page.BALANCING));
        button(14, Texts.item(Material.COMPARATOR, "Server Optimization", Texts.VALUE,
                List.of("TPS, MSPT, RAM, CPU, level and measured results.")), click -> go(Page.OPTIMIZATION));
        button(16, Texts.item(Material.ARMOR_STAND, "Server Keeper", Texts.VALUE,
                List.of(keeperLine(now))), click -> go(Page.KEEPER));

        // ---- feature toggles
        toggle(19, null, "Villager Balancing", c.features.villagerBalancing,
                List.of("The bot calculates a fair money-per-emerald rate."),
                x -> x.features.villagerBalancing = !x.features.villagerBalancing);
        // Slots 19 to 25 each flip exactly one boolean in config.features, using the lambda given
        // as the last argument.
        toggle(20, null, "Money-Only Villagers", c.features.moneyOnlyVillagers,
                List.of("Normal villagers take Simple Eco money", "instead of emeralds (needs Simple Eco)."),
                x -> x.features.moneyOnlyVillagers = !x.features.moneyOnlyVillagers);
        toggle(21, null, "Automatic Price Changes", c.features.automaticPriceChanges,
                List.of("Applies the bot's rate automatically,", "always within price protection."),
                x -> x.features.automaticPriceChanges = !x.features.automaticPriceChanges);
        // The interval in this lore comes from the snapshot taken when the page was drawn. It
        // updates only on a redraw.
        toggle(22, null, "Economy Analysis", c.features.economyAnalysis,
                List.of("Analyzes the economy every " + c.economy.analysisIntervalMinutes + " min."),
                x -> x.features.economyAnalysis = !x.features.economyAnalysis);
        toggle(23, null, "Inflation Protection", c.features.inflationProtection,
                List.of("Leans prices against inflation and", "trims villager payouts while it lasts."),
                x -> x.features.inflationProtection = !x.features.inflationProtection);
        toggle(24, null, "Server Optimization", c.features.serverOptimization,
                List.of("Adaptive optimization levels from real TPS."),
                x -> x.features.serverOptimization = !x.features.serverOptimization);
        toggle(25, null, "Wandering Traders use money", c.features.includeWanderingTraders,
                List.of("Wandering traders also trade for money", "when Money-Only Villagers is on."),
                x -> x.features.includeWanderingTraders = !x.features.includeWanderingTraders);

        // ---- page shortcuts + actions
        int warnings = plugin.optimizer().chunkReport().warnings().size();
        // The ledger is read at draw time so the Treasury shortcut can show the current money.
        TreasuryLedger t = plugin.balancer().treasury();
        button(28, Texts.item(Material.HOPPER, "Optimization Modules", Texts.VALUE,
                List.of("Choose which optimizers are active.")), click -> go(Page.MODULES));
        // The bell is colored WATCH when the last chunk scan reported any warnings and GOOD when
        // it reported none.
        button(30, Texts.item(Material.BELL, "Warnings", warnings > 0 ? Texts.WATCH : Texts.GOOD,
                List.of(warnings + " warning(s) from the last chunk scan.")), click -> go(Page.WARNINGS));
        button(32, Texts.item(Material.CHEST, "Treasury", Texts.TITLE,
                List.of("Money: " + plugin.money(t.money()))), click -> go(Page.TREASURY));
        // The count is the size of the full trade list returned by all(), not the capped list
        // shown on the Trade Log page.
        button(34, Texts.item(Material.BOOK, "Trade Log", Texts.VALUE,
                List.of(plugin.balancer().trades().all().size() + " recorded money trades.")),
                click -> go(Page.TRADES));

        // Both analysis buttons call runAnalysis with the viewer. The boolean is false here and
        // true on the "Apply Recommendation Now" button, which is the only difference between
        // them.
        button(37, Texts.item(Material.CLOCK, "Run Analysis Now", Texts.VALUE,
                List.of("Analyze the economy now.", "Prices change only as usual.")),
                click -> plugin.economy().runAnalysis(false, viewer));
        button(39, Texts.item(Material.ANVIL, "Apply Recommendation Now", Texts.WATCH,
                List.of("Analyze and move the rate now.", "Price protection still applies.")),
                click -> plugin.economy().runAnalysis(true, viewer));
        button(41, Texts.item(Material.BRUSH, "Smart Cleanup Now", Texts.WATCH,
                List.of("Removes old plain ground items and", "stuck arrows far from players.",
                        "Never named, enchanted or custom items.")), click -> {
            // Runs the cleanup with false as the first argument and the tag "manual". The summary
            // from cleanupSummary is sent to the viewer, and the page is then redrawn so counts
            // that depend on the cleanup update.
            CleanupReport r = plugin.cleanup().run(false, "manual");
            Texts.send(viewer, cleanupSummary(r), Texts.GOOD);
            redraw();
        });
        button(43, Texts.item(Material.REPEATER, "Reload Config", Texts.VALUE,
                List.of("Reload plugins/SimpleAddons/config.json.")), click -> {
            // Reloads the config with the viewer passed along. The redraw makes every value on the
            // page reflect the reloaded settings.
            plugin.reloadAddonConfig(viewer);
            redraw();
        });
    }

    /**
     * Returns "Disabled" whenever the keeper is off in the config, without asking the keeper for
     * its state. Otherwise it joins the keeper's mode and the detail of its current status with "
     * - ".
     */
    private String keeperLine(long now) {
        if (!plugin.config().keeper.enabled) return "Disabled";
        return plugin.keeper().mode() + " - " + plugin.keeper().status(now).detail();
    }

    /**
     * A missing report and a report without a health score both give Texts.COLLECTING. Example: a
     * score of 72 with label L gives "72 / 100 — L".
     */
    private static String healthText(EconomyReport r) {
        HealthScore h = r == null ? null : r.health();
        return h == null ? Texts.COLLECTING : h.score() + " / 100 — " + h.label();
    }

    // ---- Economy Dashboard (one summary item per stat) ----
    private void drawEconomy() {
        // Builds all of its layout from economyRows, turning each row into a plain item with no
        // click action.
        for (Row r : economyRows(plugin)) {
            set(r.slot(), Texts.item(r.material(), r.name(), r.color(), r.lore()));
        }
    }

    /** Maps the last report + bot state to one row per stat
     *  (slot, material, name, color, lore). */
    static List<Row> economyRows(SimpleAddonsPlugin plugin) {
        // The balancer supplies the last report, the last rate update, the current rate and the
        // time of the next price update.
        var b = plugin.balancer();
        EconomyReport r = b.lastReport().orElse(null);
        AddonConfig c = plugin.config();
        long now = System.currentTimeMillis();
        // The text used for any missing value. It shows Texts.COLLECTING while waiting for the
        // first analysis when Simple Eco is present, and a "not found" message when it is absent.
        String none = plugin.ecoReady() ? Texts.COLLECTING : "Simple Eco not found";

        List<Row> rows = new ArrayList<>();
        // totals and balances
        String analyzed = r == null ? "No analysis yet."
                : "Analyzed " + Texts.ago(r.atMillis(), now) + ".";
        // The lore states whether bank balances count, based on config.economy.includeBankBalances
        // rather than on anything in the report.
        rows.add(new Row(10, Material.GOLD_BLOCK,
                "Total Server Money: " + (r == null ? none : plugin.money(r.totalMoney())),
                Texts.TITLE, List.of(analyzed,
                c.economy.includeBankBalances ? "Wallets + banks." : "Wallets only.")));
        // The lore is empty when there is no report, so only the "none" text in the title appears.
        rows.add(new Row(11, Material.PLAYER_HEAD,
                "Active Players: " + (r == null ? none : Texts.num(r.activePlayers())),
                Texts.VALUE, r == null ? List.of() : List.of(
                "Tracked accounts: " + Texts.num(r.trackedPlayers()),
                "Active = seen in the last " + c.economy.activePlayerDays + " days.")));
        rows.add(new Row(12, Material.GOLD_INGOT,
                "Average Balance: " + (r == null ? none : plugin.money(r.averageBalance())),
                Texts.VALUE, List.of()));
        rows.add(new Row(13, Material.GOLD_NUGGET,
                "Median Balance: " + (r == null ? none : plugin.money(r.medianBalance())),
                Texts.VALUE, List.of()));
        rows.add(new Row(14, Material.DIAMOND,
                "Richest Player: " + (r == null ? none
                        : r.richestName() + " — " + plugin.money(r.richestBalance())),
                Texts.VALUE, List.of("The Server Keeper is never counted.")));
        rows.add(new Row(15, Material.COAL,
                "Poorest Active Player: "
                        + (r == null ? none : plugin.money(r.poorestActiveBalance())),
                Texts.VALUE, List.of()));
        // topShare is a fraction and is scaled by 100 before formatting: 0.42 is passed to
        // Texts.pct as 42.0. The percentage in the label is the configured topSharePercent, not a
        // value from the report.
        rows.add(new Row(16, Material.NETHERITE_INGOT,
                "Money owned by richest " + Texts.dec(c.economy.topSharePercent) + "%: "
                        + (r == null ? none : Texts.pct(r.topShare() * 100.0)),
                Texts.VALUE, List.of()));

        // inflation, flows, growth
        rows.add(new Row(19, Material.BLAZE_POWDER,
                "Inflation: " + (r != null && r.netFlowPercentPerHour() != null
                        ? Texts.signedPct(r.netFlowPercentPerHour()) + " per hour" : none),
                Texts.VALUE, List.of("Net money flow per hour, as % of all money.")));
        // The created and removed figures are nullable Longs even when a report exists. perHour
        // and money fall back to the none text for each missing value on its own.
        rows.add(new Row(20, Material.LIME_CONCRETE,
                "Money Created: " + perHour(plugin, r == null ? null : r.moneyCreatedPerHour(), none),
                Texts.GOOD, List.of("Last 24 h: "
                + money(plugin, r == null ? null : r.moneyCreated24h(), none))));
        // Uses the same helpers as the row above, for money removed per hour and over the last 24
        // hours.
        rows.add(new Row(21, Material.RED_CONCRETE,
                "Money Removed: " + perHour(plugin, r == null ? null : r.moneyRemovedPerHour(), none),
                Texts.BAD, List.of("Last 24 h: "
                + money(plugin, r == null ? null : r.moneyRemoved24h(), none))));
        // The "(estimated)" suffix is added only when the report flags the 24 h growth as
        // estimated. A missing growth value shows the none text.
        rows.add(new Row(22, Material.EXPERIENCE_BOTTLE,
                "Wealth growth 24 h: " + (r != null && r.wealthGrowthPercent24h() != null
                        ? Texts.signedPct(r.wealthGrowthPercent24h())
                        + (r.growthEstimated() ? " (estimated)" : "") : none),
                Texts.VALUE, List.of("How fast typical wealth grows.")));

        // state, score, recommendation
        rows.add(new Row(23, Material.COMPASS,
                "Status: " + (r == null ? none : r.state().label()), Texts.VALUE, List.of()));
        // Health can be missing even when a report exists. Both cases fall back to the INFO color
        // and the none text.
        HealthScore h = r == null ? null : r.health();
        // Each reason is wrapped to 40 characters and the pieces are joined into one lore list, so
        // a long reason takes several lines.
        List<String> reasons = new ArrayList<>();
        if (h != null) for (String s : h.reasons()) reasons.addAll(Texts.wrap(s, 40));
        // The color comes from the score. 85 gives GOOD, 60 to 79 give WATCH, 59 and below give
        // BAD, and no score gives INFO.
        rows.add(new Row(24, Material.GOLDEN_APPLE,
                "Health Score: " + (h == null ? none : h.score() + " / 100 — " + h.label()),
                h == null ? Texts.INFO : h.score() >= 80 ? Texts.GOOD
                        : h.score() >= 60 ? Texts.WATCH : Texts.BAD, reasons));
        // The recommendation is wrapped to 40 characters. Without a health score the lore is the
        // single none line.
        rows.add(new Row(25, Material.WRITABLE_BOOK, "Recommendation", Texts.TITLE,
                h == null ? List.of(none) : Texts.wrap(h.recommendation(), 40)));

        // rate + next change
        var u = b.lastUpdate().orElse(null);
        // The rate lore shows the target from the last update, or Texts.COLLECTING when there has
        // been no update yet.
        List<String> rateLore = new ArrayList<>();
        rateLore.add("Target: " + (u == null ? Texts.COLLECTING : plugin.money(u.target())));
        // The next update is always shown, because it comes from the balancer and not from the
        // last update.
        rateLore.add("Next update: " + Texts.in(b.nextPriceUpdateAt(), now));
        // The reason of the last update is appended, wrapped, only when an update exists.
        if (u != null) rateLore.addAll(Texts.wrap(u.reason(), 40));
        // The rate row sits alone on slot 31, below the two rows of statistics.
        rows.add(new Row(31, Material.EMERALD,
                "Emerald rate: " + plugin.money(b.rate()) + " per emerald",
                Texts.GOOD, rateLore));
        // The rows come back in insertion order and fill slots 10 to 16, 19 to 25 and 31.
        return rows;
    }

    /**
     * A null value gives the none text, and any other value gets the money format plus " per
     * hour".
     */
    private static String perHour(SimpleAddonsPlugin plugin, Long v, String none) {
        return v == null ? none : plugin.money(v) + " per hour";
    }

    /**
     * Same as perHour without the suffix. It is used for the 24 h totals.
     */
    private static String money(SimpleAddonsPlugin plugin, Long v, String none) {
        return v == null ? none : plugin.money(v);
    }

    // ---- Villager Balancing --------------------------------------------
    private void drawBalancing() {
        AddonConfig c = plugin.config();
        BalancerService b = plugin.balancer();
        long now = System.currentTimeMillis();
        // The rate is read once so that the header and all the category examples use the same
        // value.
        long rate = b.rate();
        // Missing until the balancer has produced a rate update. Each field below then shows
        // Texts.COLLECTING or "No analysis yet.".
        RateUpdate u = b.lastUpdate().orElse(null);

        List<String> lore = new ArrayList<>();
        lore.add("Target: " + (u == null ? Texts.COLLECTING : plugin.money(u.target())));
        lore.add("Change to target: "
                + (u == null ? Texts.COLLECTING : Texts.signedPct(u.targetChangePercent())));
        // The "Why: " prefix is wrapped together with the reason, so it takes part in the
        // 40-character line breaks.
        lore.addAll(Texts.wrap("Why: " + (u == null ? "No analysis yet." : u.reason()), 40));
        lore.add("Next update: " + Texts.in(b.nextPriceUpdateAt(), now));
        set(10, Texts.item(Material.EMERALD, "Emerald rate: " + plugin.money(rate) + " per emerald",
                Texts.GOOD, lore));

        // Requests max(cur + 1, round(cur × 1.05)), so even small rates move by at least 1.
        // Example: cur 10 gives round(10.5) = 11, so 11. Cur 5 gives round(5.25) = 5, which is
        // raised to 6.
        button(11, Texts.item(Material.LIME_DYE, "+5%", Texts.GOOD,
                        List.of("Set the rate 5% higher now.", "Clamped to min/max.")),
                click -> {
                    // The rate is read again at click time instead of reusing the drawn value, so
                    // repeated clicks build on each other.
                    long cur = plugin.balancer().rate();
                    RateUpdate r = plugin.balancer().setRateManually(
                            Math.max(cur + 1, Math.round(cur * 1.05)),
                            viewer.getName(), System.currentTimeMillis());
                    // The message shows r.applied(), the rate the balancer actually set, together
                    // with its reason. That value can differ from the one requested.
                    Texts.send(viewer, "Emerald rate: " + plugin.money(r.applied())
                            + ". " + r.reason(), Texts.GOOD);
                    redraw();
                });
        // Requests max(1, min(cur − 1, round(cur × 0.95))), so each click lowers the rate by at
        // least 1 but never below 1. Example: cur 10 gives round(9.5) = 10, then min(9, 10) = 9.
        // Cur 1 gives min(0, 1) = 0, which is raised to 1.
        button(12, Texts.item(Material.RED_DYE, "−5%", Texts.BAD,
                        List.of("Set the rate 5% lower now.", "Clamped to min/max.")),
                click -> {
                    long cur = plugin.balancer().rate();
                    RateUpdate r = plugin.balancer().setRateManually(
                            Math.max(1, Math.min(cur - 1, Math.round(cur * 0.95))),
                            viewer.getName(), System.currentTimeMillis());
                    // Reports the applied rate just as the +5% button does.
                    Texts.send(viewer, "Emerald rate: " + plugin.money(r.applied())
                            + ". " + r.reason(), Texts.GOOD);
                    redraw();
                });

        set(13, Texts.item(Material.PAPER, "Min / Max rate: " + plugin.money(c.pricing.minMoneyPerEmerald)
                + " / " + plugin.money(c.pricing.maxMoneyPerEmerald), Texts.VALUE,
                List.of("The rate never leaves this range.")));
        set(14, Texts.item(Material.CLOCK, "Update interval: "
                + c.pricing.priceUpdateIntervalMinutes + " min", Texts.VALUE, List.of(
                "Economy analysis every " + c.economy.analysisIntervalMinutes + " min.",
                "At least " + c.economy.minimumPlayersForUpdate + " active players needed.")));
        set(15, Texts.item(Material.SHIELD, "Max change per update: +"
                        + Texts.dec(c.pricing.maxIncreasePercentPerUpdate) + "% / -"
                        + Texts.dec(c.pricing.maxDecreasePercentPerUpdate) + "%", Texts.VALUE,
                List.of("Smoothing: " + String.format(Locale.ROOT, "%.2f",
                        c.pricing.priceSmoothingFactor) + " of the gap per update.")));

        // Category bands with a live price example.
        List<CategoryBand> bands = c.pricing.categories;
        // At most seven bands are shown, in slots 19 to 25. Any band past the seventh in the list
        // is not displayed.
        for (int i = 0; i < Math.min(7, bands.size()); i++) {
            CategoryBand band = bands.get(i);
            // Builds an offer that costs the band's maximum emerald count for one item with the id
            // simpleaddons:example. Running it through the real pricer shows what that band would
            // charge at the current rate.
            var example = new OfferView(0,
                    new OfferView.Stack(
                            OfferView.EMERALD, band.maxEmeralds, band.maxEmeralds, "Emerald"),
                    null,
                    new OfferView.Stack(
                            "simpleaddons:example", 1, 1, "Example"),
                    0, 1, 0);
            // Priced with the rate captured at draw time, the current config and balancer state,
            // and a factor of 1.0. The money shown is what TradePricer returns for this offer.
            var priced = TradePricer.price(
                    example, rate, c, b.state(), 1.0);
            set(19 + i, Texts.item(Material.NAME_TAG, band.name, Texts.TITLE, List.of(
                    "Emeralds: " + band.minEmeralds + "-" + band.maxEmeralds,
                    "Multiplier: ×" + String.format(Locale.ROOT, "%.2f", band.multiplier),
                    "Example: " + band.maxEmeralds + " emeralds = "
                            + plugin.money(priced.money()))));
        }
        // The effective sell factor depends on config and balancer state. It is shown next to the
        // configured factor so that any adjustment is visible.
        double effective = TradePricer
                .effectiveSellFactor(c, b.state());
        set(28, Texts.item(Material.WHEAT, "Sell factor: "
                + String.format(Locale.ROOT, "%.2f", effective), Texts.VALUE, List.of(
                "Configured: " + String.format(Locale.ROOT, "%.2f", c.pricing.sellFactor),
                "Villager pays: emeralds × rate × factor.",
                c.features.inflationProtection
                        ? "Inflation Protection lowers it during inflation." : "Inflation Protection is off.")));
    }

    // ---- Server Optimization -------------------------------------------
    private void drawOptimization() {
        AddonConfig c = plugin.config();
        // Null until the monitor has produced its first sample. In that case the six stat slots
        // show only the placeholder text.
        PerformanceSample s = plugin.optimizer().monitor().latest().orElse(null);
        PaperMonitor m = plugin.monitor();
        // The placeholder tells "still collecting" apart from "the monitor is disabled in config".
        String none = c.optimizer.monitor.enabled ? Texts.COLLECTING : "Monitor is off";

        // All six stat slots are filled in both branches, so the layout stays the same whether or
        // not a sample exists.
        if (s == null) {
            set(10, Texts.item(Material.CLOCK, "TPS: " + none, Texts.INFO, List.of()));
            set(11, Texts.item(Material.REPEATER, "MSPT: " + none, Texts.INFO, List.of()));
            set(12, Texts.item(Material.IRON_BLOCK, "RAM: " + none, Texts.INFO, List.of()));
            set(13, Texts.item(Material.REDSTONE, "CPU: " + none, Texts.INFO, List.of()));
            set(14, Texts.item(Material.ZOMBIE_HEAD, "Entities: " + none, Texts.INFO, List.of()));
            set(15, Texts.item(Material.GRASS_BLOCK, "Loaded Chunks: " + none, Texts.INFO, List.of()));
        } else {
            set(10, Texts.item(Material.CLOCK, "TPS: " + Texts.dec(s.tps()), Texts.tpsColor(s.tps()),
                    List.of("10 s average: " + Texts.dec(m.smoothedTps()), "Measured from tick timestamps.")));
            set(11, Texts.item(Material.REPEATER, "MSPT: " + Texts.dec(s.mspt()) + " ms",
                    Texts.msptColor(s.mspt()), List.of("Average of the last 100 ticks.")));
            // A maximum of zero or less gives 0% instead of a division by zero. Example: 2048 used
            // of 4096 MB gives 50.0.
            double ramPct = s.maxMemoryMb() <= 0 ? 0
                    : s.usedMemoryMb() * 100.0 / s.maxMemoryMb();
            set(12, Texts.item(Material.IRON_BLOCK, "RAM: " + Texts.num(s.usedMemoryMb()) + " / "
                            + Texts.num(s.maxMemoryMb()) + " MB", Texts.ramColor(ramPct),
                    List.of(Texts.pct(ramPct) + " used.")));
            set(13, Texts.item(Material.REDSTONE, "CPU: " + (s.cpuLoad() < 0 ? "n/a"
                            : Texts.pct(s.cpuLoad() * 100.0)),
                    Texts.cpuColor(s.cpuLoad() < 0 ? -1 : s.cpuLoad() * 100.0),
                    List.of(s.cpuLoad() < 0 ? "This JVM cannot report process CPU." : "Process CPU load.")));
            set(14, Texts.item(Material.ZOMBIE_HEAD, "Entities: "
                    + (s.entities() < 0 ? Texts.COLLECTING : Texts.num(s.entities())),
                    Texts.VALUE, List.of("From the last chunk scan (every "
                            + c.optimizer.monitor.scanIntervalSeconds + " s).")));
            set(15, Texts.item(Material.GRASS_BLOCK, "Loaded Chunks: " + Texts.num(s.loadedChunks()),
                    Texts.VALUE, List.of()));
        }
        // The addon's own time per tick. The percentage is ms × 2 because a tick at 20 TPS lasts
        // 50 ms, so 0.5 ms shows as 1.00%. The color is GOOD below 1 ms, WATCH below 5 ms and BAD
        // otherwise.
        double ms = m.addonMsPerTick();
        set(16, Texts.item(Material.EMERALD, "Economy Tasks: "
                        + String.format(Locale.ROOT, "%.3f ms/tick (%.2f%% of a tick)",
                        ms, ms * 2.0), ms < 1.0 ? Texts.GOOD : ms < 5.0 ? Texts.WATCH : Texts.BAD,
                List.of("Measured time of this addon's own work",
                        "(analysis snapshot, scans, trades, tasks).")));

        // The level and its action plan are read once and used for both the title and the list of
        // plan settings.
        OptimizationLevel level = plugin.optimizer().level();
        ActionPlan plan = plugin.optimizer().plan();
        // The level description is wrapped, then one line is added for each action the plan
        // switches on or off.
        List<String> levelLore = new ArrayList<>(Texts.wrap(level.description(), 40));
        levelLore.add("Item merging: " + onOff(plan.mergeItems()));
        levelLore.add("Far-mob AI throttling: "
                + (plan.throttleAi() ? "every " + plan.aiRunEvery() + " ticks" : "off"));
        levelLore.add("Simulation distance steps: " + plan.simulationDistanceSteps());
        levelLore.add("View distance steps: " + plan.viewDistanceSteps());
        levelLore.add("Redstone throttle: " + onOff(plan.redstoneThrottle()));
        levelLore.add("Auto cleanup: " + onOff(plan.autoCleanup()));
        set(19, Texts.item(Material.BEACON, level.title(),
                level == OptimizationLevel.NORMAL ? Texts.GOOD
                        : level == OptimizationLevel.EMERGENCY ? Texts.BAD : Texts.WATCH,
                levelLore));
        // Only the exact string "AUTO" counts as automatic. Any other stored mode is displayed as
        // MANUAL.
        boolean auto = "AUTO".equals(c.optimizer.mode);
        button(20, Texts.item(Material.LEVER, "Mode: " + (auto ? "AUTO" : "MANUAL"), Texts.VALUE,
                        List.of(auto ? "The level follows the measured TPS."
                                        : "The manual level is used.",
                                "", "Click to switch.")),
                click -> {
                    // "AUTO" becomes "MANUAL", and any other value, including an unknown one,
                    // becomes "AUTO".
                    plugin.updateConfig(cfg -> cfg.optimizer.mode =
                            "AUTO".equals(cfg.optimizer.mode) ? "MANUAL" : "AUTO");
                    redraw();
                });
        // The lore names the configured level and says whether it is currently in effect, which
        // depends on the mode.
        button(21, Texts.item(Material.TARGET, "Manual level: " + c.optimizer.manualLevel, Texts.VALUE,
                        List.of(OptimizationLevel.of(c.optimizer.manualLevel).title(),
                                auto ? "Used when the mode is MANUAL." : "Active now.",
                                "", "Click to cycle 0-4.")),
                click -> {
                    // Cycles through 0 to 4: 4 wraps to 0 and 2 becomes 3. An out-of-range 7
                    // becomes 8 % 5 = 3.
                    plugin.updateConfig(cfg -> cfg.optimizer.manualLevel =
                            (cfg.optimizer.manualLevel + 1) % 5);
                    redraw();
                });

        // Keeps the result with the largest timestamp. On a tie the earlier one in the list wins,
        // and an empty list leaves null.
        MeasuredResult latest = null;
        for (MeasuredResult r : plugin.optimizer().measuredResults()) {
            if (latest == null || r.atMillis() > latest.atMillis()) latest = r;
        }
        // With no measured result yet, the lore explains when results are taken.
        if (latest == null) {
            set(23, Texts.item(Material.EXPERIENCE_BOTTLE, "Optimization Result: none yet", Texts.INFO,
                    List.of("Measured 30 s before and after each", "level change or cleanup.")));
        } else {
            set(23, Texts.item(Material.EXPERIENCE_BOTTLE,
                    "Optimization Result: " + latest.label(), Texts.VALUE, List.of(
                            "Before: " + Texts.dec(latest.beforeTps()) + " TPS / "
                                    + Texts.dec(latest.beforeMspt()) + " ms",
                            "After: " + Texts.dec(latest.afterTps()) + " TPS / "
                                    + Texts.dec(latest.afterMspt()) + " ms",
                            latest.afterMspt() < latest.beforeMspt()
                                    ? "Estimated workload reduced " + String.format(Locale.ROOT, "%.0f%%",
                                    latest.workloadReducedPercent())
                                    : "No measurable improvement",
                            Texts.ago(latest.atMillis(), System.currentTimeMillis()))));
        }

        // The latest chunk report supplies the item, hopper and chunk counts shown below.
        ChunkReport report = plugin.optimizer().chunkReport();
        // A timestamp of 0 means no scan has run yet. The counts are then replaced by
        // Texts.COLLECTING.
        boolean scanned = report.atMillis() > 0;
        set(24, Texts.item(Material.ROTTEN_FLESH, "Dropped Items: "
                        + (scanned ? Texts.num(report.totalItems()) : Texts.COLLECTING), Texts.VALUE,
                List.of("Item merging: " + (plan.mergeItems() ? "active" : "off at this level"))));
        // The count of hopper-heavy chunks is followed by the optimizer's hopper note, wrapped to
        // 40 characters.
        List<String> hopperLore = new ArrayList<>();
        hopperLore.add(report.hopperHeavy().size() + " hopper-heavy chunk(s).");
        hopperLore.addAll(Texts.wrap(plugin.paperOptimizer().hopperNote(), 40));
        set(25, Texts.item(Material.HOPPER, "Hoppers: "
                        + (scanned ? Texts.num(report.totalHoppers()) : Texts.COLLECTING), Texts.VALUE,
                hopperLore));
        set(28, Texts.item(Material.MAP, scanned
                        ? "Loaded Chunks: " + Texts.num(report.loadedChunks())
                        + " — Potentially unnecessary: " + Texts.num(report.potentiallyUnnecessary())
                        : "Loaded Chunks: Collecting...", Texts.VALUE, List.of(
                        "Unnecessary = no real player within "
                                + c.optimizer.chunk.unnecessaryChunkDistance + " chunks,",
                        "not force-loaded (observation only).",
                        scanned ? "Scanned " + Texts.ago(report.atMillis(), System.currentTimeMillis())
                                : "First scan pending.")));
        // The most recent cleanup report, if there is one, feeds both the title's "ago" text and
        // the wrapped summary.
        CleanupReport last = plugin.optimizer().lastCleanup().orElse(null);
        List<String> cleanupLore = new ArrayList<>(last == null ? List.of("No cleanup yet.")
                : Texts.wrap(cleanupSummary(last), 40));
        // This line reflects the config switch and level, not whether the current plan enables
        // auto cleanup.
        cleanupLore.add("Automatic cleanup: " + (c.optimizer.cleanup.enabled
                ? "ON from Level " + c.optimizer.cleanup.autoAtLevel : "OFF"));
        set(30, Texts.item(Material.BRUSH, "Last cleanup"
                        + (last == null ? "" : ": " + Texts.ago(last.atMillis(),
                        System.currentTimeMillis())), Texts.VALUE, cleanupLore));
    }

    /**
     * Returns "ON" in capitals and "off" in lower case.
     */
    private static String onOff(boolean b) {
        return b ? "ON" : "off";
    }

    /**
     * Builds a one-line summary. Example: not a dry run, 3 item entities holding 40 items, 2
     * arrows and 5 kept gives "Smart Cleanup removed 3 item entities (40 items) and 2 arrows; kept
     * 5.", with the numbers as Texts.num formats them. A dry run says "would remove" instead.
     */
    static String cleanupSummary(CleanupReport r) {
        StringBuilder s = new StringBuilder();
        s.append(r.dryRun() ? "Smart Cleanup (dry run) would remove " : "Smart Cleanup removed ")
                .append(Texts.num(r.itemEntitiesRemoved())).append(" item entities (")
                .append(Texts.num(r.itemUnitsRemoved())).append(" items) and ")
                .append(Texts.num(r.arrowsRemoved())).append(" arrows; kept ")
                .append(Texts.num(r.totalKept())).append('.');
        // The "Kept because" clause is added only when the report lists reasons for keeping items.
        if (!r.kept().isEmpty()) {
            List<String> parts = new ArrayList<>();
            // Each reason key's enum name is lower-cased, "keep_" is removed and underscores
            // become spaces. A key KEEP_X_Y with count 4 becomes "x y 4". Entries follow the map's
            // iteration order.
            r.kept().forEach((k, v) -> parts.add(k.name().toLowerCase(Locale.ROOT)
                    .replace("keep_", "").replace('_', ' ') + " " + v));
            s.append(" Kept because: ").append(String.join(", ", parts)).append('.');
        }
        return s.toString();
    }

    // ---- Optimization Modules: simple enable/disable ----
    private void drawModules() {
        // All module switches read from this snapshot of the optimizer config. Each mutator
        // applies to the config that updateConfig passes in.
        AddonConfig.Optimizer o = plugin.config().optimizer;
        // Slots 19 to 25 hold the seven id-based modules, each shown and flipped through module
        // with its own id.
        module(19, Material.EMERALD, "Economy Optimizer", "economy", o,
                List.of("Async economy analysis; snapshot copied",
                        "in one pass on the server thread."));
        module(20, Material.ZOMBIE_HEAD, "Entity Optimizer", "entity", o,
                List.of("Item merging (Level " + o.entity.mergeItemsAtLevel + "+),",
                        "far-mob AI throttling (Level " + o.entity.throttleAiAtLevel + "+)."));
        module(21, Material.GRASS_BLOCK, "Chunk Optimizer", "chunk", o,
                List.of("Chunk report; simulation distance",
                        "step-down at Level " + o.chunk.reduceSimulationDistanceAtLevel
                                + "+ (always restored)."));
        // Copied into an ArrayList so that the wrapped hopper note can be appended to the fixed
        // first line.
        List<String> hopper = new ArrayList<>(List.of("Detects hopper-heavy chunks."));
        hopper.addAll(Texts.wrap(plugin.paperOptimizer().hopperNote(), 40));
        module(22, Material.HOPPER, "Hopper Optimizer", "hopper", o, hopper);
        module(23, Material.REDSTONE, "Redstone Optimizer", "redstone", o,
                List.of("Measures redstone updates per chunk",
                        "and warns staff about hotspots."));
        module(24, Material.BOOKSHELF, "Database Optimizer", "database", o,
                List.of("Saves this addon's data async, atomic,",
                        "only when changed (every "
                                + o.database.addonSaveIntervalSeconds + " s)."));
        module(25, Material.ENDER_EYE, "Network Optimizer", "network", o,
                List.of("View distance step-down at Level "
                        + o.network.reduceViewDistanceAtLevel + "+ (always restored)."));
        // Smart Cleanup is shown from cleanup.enabled. The flip also writes the new value into the
        // modules map under "cleanup", so both places hold the same value.
        toggle(31, Material.BRUSH, "Smart Cleanup", o.cleanup.enabled,
                List.of("DESTRUCTIVE: automatic cleanup of old",
                        "plain ground items and stuck arrows",
                        "from Level " + o.cleanup.autoAtLevel + ". Default OFF."),
                x -> {
                    // The new value is computed once and written to both places.
                    boolean next = !x.optimizer.cleanup.enabled;
                    x.optimizer.cleanup.enabled = next;
                    x.optimizer.modules.put("cleanup", next);
                });
        // This switch changes only redstone.throttleEnabled. It does not touch the modules map.
        toggle(32, Material.REPEATER, "Redstone Throttle", o.redstone.throttleEnabled,
                List.of("Holds part of the redstone updates in",
                        "hotspot chunks from Level " + o.redstone.throttleAtLevel + ".",
                        "Never breaks blocks. Default OFF."),
                x -> x.optimizer.redstone.throttleEnabled = !x.optimizer.redstone.throttleEnabled);
        set(33, Texts.item(Material.WRITABLE_BOOK,
                "Simple Eco save coalescing: not available on Paper", Texts.INFO,
                List.of("Paper cannot intercept Simple Eco's",
                        "own saves; this is a Fabric-only option.")));
    }

    /**
     * Shows the state that moduleEnabled reports for the id at draw time. The flip stores an
     * explicit entry under that id, inverting what moduleEnabled reports at click time.
     */
    private void module(int slot, Material m, String name, String id,
                        AddonConfig.Optimizer o, List<String> lore) {
        toggle(slot, m, name, o.moduleEnabled(id), lore,
                x -> x.optimizer.modules.put(id, !x.optimizer.moduleEnabled(id)));
    }

    // ---- Warnings ------------------------------------------------------
    private void drawWarnings() {
        // Warnings come from the last chunk report, one item per warning.
        ChunkReport report = plugin.optimizer().chunkReport();
        List<String> warnings = report.warnings();
        // With no warnings a single item is shown. It gives the age of the last scan, or notes
        // that no scan has run.
        if (warnings.isEmpty()) {
            set(22, Texts.item(Material.LIME_DYE, "No warnings", Texts.GOOD, List.of(
                    report.atMillis() > 0
                            ? "Last scan " + Texts.ago(report.atMillis(), System.currentTimeMillis()) + "."
                            : "No chunk scan yet.")));
            return;
        }
        // Shows no more warnings than there are content slots. Any warnings beyond that are not
        // displayed.
        for (int i = 0; i < Math.min(CONTENT_SLOTS.length, warnings.size()); i++) {
            String w = warnings.get(i);
            // The title is the text up to and including the first ')'. Example: "world (12, -4)
            // has 300 items" gives "world (12, -4)". A warning with no ')' or with ')' first is
            // titled "Warning".
            int end = w.indexOf(')');
            String where = end > 0 ? w.substring(0, end + 1) : "Warning";
            set(CONTENT_SLOTS[i], Texts.item(Material.PAPER, where, Texts.WATCH, Texts.wrap(w, 40)));
        }
    }

    // ---- Server Keeper --------------------------------------------------
    private void drawKeeper() {
        // The keeper config section supplies the switches and the position shown on this page.
        var k = plugin.config().keeper;
        long now = System.currentTimeMillis();
        PaperKeeper keeper = plugin.keeper();
        // The status is read once so that the title color and the status lines agree.
        KeeperSupervisor.Status st = keeper.status(now);

        set(10, Texts.item(Material.ARMOR_STAND, "Server Keeper: "
                        + (k.enabled ? keeper.mode() : "Disabled"),
                k.enabled && st.state() == KeeperSupervisor.State.ONLINE ? Texts.GOOD : Texts.VALUE,
                keeper.statusLines(now)));

        // This switch is built by hand instead of with toggle because it has to reset failures
        // after enabling.
        button(12, Texts.toggle("Keeper enabled", k.enabled, List.of(
                        "A hidden server-side player that keeps",
                        "the server awake 24/7.")),
                c -> {
                    // Whether this click enables the keeper is read before updateConfig flips the
                    // flag. After the update the value would already be inverted.
                    boolean enabling = !plugin.config().keeper.enabled;
                    plugin.updateConfig(cfg -> cfg.keeper.enabled = !cfg.keeper.enabled);
                    // Failures are reset only when the keeper is being switched on.
                    if (enabling) plugin.keeper().resetFailures();
                    redraw();
                });
        // The remaining keeper switches each flip one boolean in config.keeper.
        toggle(13, null, "Auto Rejoin", k.autoRejoin,
                List.of("Rejoins automatically after a disconnect."),
                x -> x.keeper.autoRejoin = !x.keeper.autoRejoin);
        toggle(19, null, "Show in tab list", k.showInTabList,
                List.of("Players see him in tab and /list.", "He stays an invisible spectator."),
                x -> x.keeper.showInTabList = !x.keeper.showInTabList);
        toggle(20, null, "Show in /balance", k.showBalance,
                List.of("He gets a Simple Eco account that", "shows the treasury (also in /baltop)."),
                x -> x.keeper.showBalance = !x.keeper.showBalance);
        toggle(21, null, "Load chunks around him", k.loadChunks,
                List.of("Off saves RAM: view and simulation",
                        "distance 2 (applies when he rejoins)."),
                x -> x.keeper.loadChunks = !x.keeper.loadChunks);
        set(14, Texts.item(Material.COMPASS, "Position: " + k.dimension + " "
                        + Texts.dec(k.x) + " " + Texts.dec(k.y) + " " + Texts.dec(k.z), Texts.VALUE,
                List.of("Spectator, invulnerable, hidden.",
                        "Edit keeper.dimension/x/y/z in config.json,", "then Reload Config.")));
        // Shows the same treasury figures as the Status page, read live from the ledger.
        TreasuryLedger t = plugin.balancer().treasury();
        set(16, Texts.item(Material.CHEST, "Treasury: " + plugin.money(t.money()), Texts.TITLE,
                List.of("Total in: " + plugin.money(t.totalIn()),
                        "Total out: " + plugin.money(t.totalOut()),
                        "Every villager money trade settles here.")));
    }

    // ---- Treasury -------------------------------------------------------
    // Live-cap: at most this many stock entries (top 14) and flows (last 7).
    private static final int[] STOCK_SLOTS = {
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34};
    /**
     * Fourteen stock slots across two rows and seven flow slots in the bottom row. topStock and
     * recentFlows are asked for exactly these many entries.
     */
    private static final int[] FLOW_SLOTS = {37, 38, 39, 40, 41, 42, 43};

    /**
     * Shows the treasury's money and totals, a mode switch, the largest item holdings and the
     * latest money flows.
     */
    private void drawTreasury() {
        TreasuryLedger t = plugin.balancer().treasury();
        long now = System.currentTimeMillis();

        set(10, Texts.item(Material.GOLD_BLOCK, "Treasury: " + plugin.money(t.money()), Texts.TITLE,
                List.of("The Server Keeper's money (never a Simple Eco balance).")));
        set(11, Texts.item(Material.LIME_CONCRETE, "Total in: " + plugin.money(t.totalIn()), Texts.GOOD,
                List.of("Villager purchases, donations.")));
        set(12, Texts.item(Material.RED_CONCRETE, "Total out: " + plugin.money(t.totalOut()), Texts.BAD,
                List.of("Villager payouts to players.")));
        // The label comes from the ledger's mode, not from the config string that the button
        // changes.
        boolean limited = t.mode() == TreasuryLedger.Mode.LIMITED;
        button(13, Texts.item(Material.COMPARATOR, "Mode: "
                        + (limited ? "LIMITED" : "UNLIMITED"), Texts.VALUE,
                List.of(limited ? "Payouts larger than the treasury are declined."
                                : "The house always pays (like vanilla emeralds).",
                        "", "Click to switch.")),
                c -> {
                    // "LIMITED" becomes "UNLIMITED", and any other value becomes "LIMITED".
                    plugin.updateConfig(cfg -> cfg.treasury.mode =
                            "LIMITED".equals(cfg.treasury.mode) ? "UNLIMITED" : "LIMITED");
                    redraw();
                });

        // Item stock: highest holdings, live from the ledger.
        var stock = t.topStock(STOCK_SLOTS.length);
        // Indexing STOCK_SLOTS by i relies on topStock returning no more entries than were
        // requested.
        for (int i = 0; i < stock.size(); i++) {
            var e = stock.get(i);
            // The key is looked up as a material. An unknown id, a material that is not an item,
            // or air is shown as paper instead, because those cannot be displayed as item icons.
            Material m = Material.matchMaterial(e.getKey());
            if (m == null || !m.isItem() || m.isAir()) m = Material.PAPER;
            set(STOCK_SLOTS[i], Texts.item(m, Texts.prettyId(e.getKey()), Texts.VALUE,
                    List.of("held: " + Texts.num(e.getValue()))));
        }

        // Most recent money flows.
        var flows = t.recentFlows(FLOW_SLOTS.length);
        // The flows fill the seven bottom slots in the order recentFlows returns them.
        for (int i = 0; i < flows.size(); i++) {
            TreasuryLedger.Flow f = flows.get(i);
            List<String> lore = new ArrayList<>();
            // The item line appears only when the flow names an item and the count is positive.
            if (f.itemId() != null && f.count() > 0)
                lore.add(f.count() + "x " + Texts.prettyId(f.itemId()));
            lore.add(Texts.ago(f.atMillis(), now));
            set(FLOW_SLOTS[i], Texts.item(Material.PAPER,
                    (f.amount() >= 0 ? "+" : "") + plugin.money(f.amount()) + " " + f.reason(),
                    f.amount() >= 0 ? Texts.GOOD : Texts.BAD, lore));
        }
    }

    // ---- Trade Log ------------------------------------------------------
    private void drawTrades() {
        // Asks for at most as many trades as there are content slots, so each one maps to one
        // slot.
        var recent = plugin.balancer().trades().recent(CONTENT_SLOTS.length);
        long now = System.currentTimeMillis();
        // With no recorded trades, only a single note item is shown.
        if (recent.isEmpty()) {
            set(22, Texts.item(Material.PAPER, "No money trades yet", Texts.INFO, List.of()));
            return;
        }
        for (int i = 0; i < recent.size(); i++) {
            var r = recent.get(i);
            // SELL reads "sold" and BUY reads "bought". Any other kind, such as BARTER, reads
            // "traded for".
            String verb = r.kind() == MoneyOffer.Kind.SELL ? "sold"
                    : r.kind() == MoneyOffer.Kind.BUY ? "bought"
                    : "traded for";
            // Barter trades leave out the "for <money>" part. The villager level is added to the
            // lore only when it is above zero.
            String name = r.playerName() + " " + verb + " "
                    + r.count() + "x " + Texts.prettyId(r.itemId())
                    + (r.kind() == MoneyOffer.Kind.BARTER
                    ? "" : " for " + plugin.money(r.money()));
            set(CONTENT_SLOTS[i], Texts.item(Material.PAPER, name, Texts.VALUE, List.of(
                    "Rate: " + plugin.money(r.rate()) + " per emerald",
                    "Category: " + r.category(),
                    "Villager: " + Texts.prettyId(r.profession())
                            + (r.villagerLevel() > 0 ? " level " + r.villagerLevel() : ""),
                    Texts.ago(r.atMillis(), now))));
        }
    }

    /** One row of the Economy Dashboard. */
    record Row(int slot, Material material, String name, TextColor color, List<String> lore) {}
}

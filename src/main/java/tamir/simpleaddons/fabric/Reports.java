/*
 * Builds the plain-text line lists for the economy, emerald rate, performance, chunk scan, Keeper,
 * treasury and overall status views, reading live state from the shared FabricAddon.INSTANCE at
 * each call. Each builder returns a new mutable list, and when its source has nothing yet it
 * returns a single placeholder line in place of partial output. status() puts a short header in
 * front of the complete performance() and keeper() lists. Money goes through money(), which hands
 * off to the addon's own formatter, while other numbers use Ui helpers fixed to Locale.ROOT.
 */
package tamir.simpleaddons.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.keeper.KeeperSupervisor;
import tamir.simpleaddons.core.optimize.ChunkReport;
import tamir.simpleaddons.core.optimize.MeasuredResult;
import tamir.simpleaddons.core.optimize.PerformanceSample;
import tamir.simpleaddons.core.treasury.TreasuryLedger;
import tamir.simpleaddons.fabric.optimize.SaveCoalescer;

/** Plain-text report builders. */
public final class Reports {

    private Reports() {}

    /**
     * Every money amount in these reports goes through the addon's formatter, so a change of
     * currency display there shows up in all of them.
     */
    private static String money(long v) { return FabricAddon.INSTANCE.formatMoney(v); }

    /** Renders a per-hour flow value, showing a collecting message until one exists. */
    public static String flow(Long perHour) {
        // A null rate means no hourly figure has been measured yet; otherwise 1500 becomes
        // money(1500) followed by "/h".
        return perHour == null ? "Collecting..." : money(perHour) + "/h";
    }

    public static List<String> economy() {
        FabricAddon a = FabricAddon.INSTANCE;
        List<String> out = new ArrayList<>();
        Optional<EconomyReport> or = a.balancer.lastReport();
        // With no report, the message says whether analysis is simply still pending (with the
        // addon's economy status) or switched off in the config.
        if (or.isEmpty()) {
            out.add(a.config().features.economyAnalysis
                    ? "No analysis yet (" + a.economyStatus() + ")." : "Economy Analysis is off.");
            return out;
        }
        EconomyReport r = or.get();
        out.add("Total Server Money: " + money(r.totalMoney()));
        out.add("Active Players: " + r.activePlayers() + " (of " + r.trackedPlayers() + ")");
        out.add("Average Balance: " + money(r.averageBalance()) + "  Median: " + money(r.medianBalance()));
        out.add("Richest Player: " + r.richestName() + " " + money(r.richestBalance()));
        // topShare is a fraction, so 0.42 prints as "42%"; the doubled %% is the format escape for
        // a literal percent sign.
        out.add(String.format(Locale.ROOT, "Richest 10%% own: %.0f%%", r.topShare() * 100.0));
        // Net change in the total money in circulation per hour, as a share
        // of the current money supply.
        out.add("Inflation: " + (r.netFlowPercentPerHour() == null
                ? "Collecting..." : Ui.pct(r.netFlowPercentPerHour()) + " of all money per hour"));
        // The 24-hour totals are added only when the report carries them, leaving the per-hour
        // figure on its own otherwise.
        out.add("Money Created: " + flow(r.moneyCreatedPerHour())
                + (r.moneyCreated24h() == null ? "" : ", last 24 h " + money(r.moneyCreated24h())));
        out.add("Money Removed: " + flow(r.moneyRemovedPerHour())
                + (r.moneyRemoved24h() == null ? "" : ", last 24 h " + money(r.moneyRemoved24h())));
        out.add("Status: " + r.state().label());
        // Health is optional in a report, so both the score line and the recommendation line are
        // left out when it is null.
        if (r.health() != null) {
            out.add("Health: " + r.health().score() + " / 100 - " + r.health().label());
            out.add("Recommendation: " + r.health().recommendation());
        }
        out.add("Emerald rate: 1 emerald = " + money(a.balancer.rate()));
        return out;
    }

    public static List<String> rate() {
        FabricAddon a = FabricAddon.INSTANCE;
        List<String> out = new ArrayList<>();
        out.add("1 emerald = " + money(a.balancer.rate()));
        // The fair target and reason lines appear only after the balancer has made at least one
        // update.
        a.balancer.lastUpdate().ifPresent(update -> {
            out.add("Fair target: " + money(update.target()) + " (" + Ui.pct(update.targetChangePercent()) + ")");
            out.add(update.reason());
        });
        long next = a.balancer.nextPriceUpdateAt();
        // A value of zero or less means no update is scheduled. Integer division truncates, so
        // 150000 ms ahead shows as 2 min, and Math.max shows 0 once the time has passed.
        if (next > 0) out.add("Next automatic update: " + Math.max(0, (next - System.currentTimeMillis()) / 60000) + " min");
        AddonConfig.Pricing p = a.config().pricing;
        out.add("Limits: " + money(p.minMoneyPerEmerald) + " - " + money(p.maxMoneyPerEmerald)
                + ", max +" + Ui.dec(p.maxIncreasePercentPerUpdate) + "% / -"
                + Ui.dec(p.maxDecreasePercentPerUpdate) + "% per update");
        return out;
    }

    public static String tps(double v) { return Double.isNaN(v) ? "-" : Ui.dec(v); }

    public static List<String> performance() {
        FabricAddon a = FabricAddon.INSTANCE;
        List<String> out = new ArrayList<>();
        Optional<PerformanceSample> s = a.optimizer.monitor().latest();
        if (s.isEmpty()) {
            out.add("Collecting performance samples...");
            return out;
        }
        PerformanceSample p = s.get();
        // tps() turns a NaN reading into "-" rather than printing "NaN".
        out.add("TPS: " + tps(p.tps()) + "  MSPT: " + Ui.dec(p.mspt()) + " ms");
        out.add("RAM: " + Ui.num(p.usedMemoryMb()) + " / " + Ui.num(p.maxMemoryMb()) + " MB"
                + "  CPU: " + (p.cpuLoad() < 0 ? "n/a" : String.format(Locale.ROOT, "%.0f%%", p.cpuLoad() * 100)));
        // Negative entity or chunk counts mean they were not measured, shown as "-".
        out.add("Players: " + p.realPlayers() + "  Entities: " + (p.entities() < 0 ? "-" : Ui.num(p.entities()))
                + "  Loaded chunks: " + (p.loadedChunks() < 0 ? "-" : Ui.num(p.loadedChunks())));
        out.add("Optimization: " + a.optimizer.level().title() + " (" + a.config().optimizer.mode + ")");
        // Time the addon's own tasks take per tick, and their share of the tick.
        out.add(String.format(Locale.ROOT, "Economy Tasks: %.2f ms/tick (%.1f%% of the tick)",
                p.addonMsPerTick(), p.mspt() <= 0 ? 0.0 : p.addonMsPerTick() * 100.0 / p.mspt()));
        List<MeasuredResult> results = a.optimizer.measuredResults();
        // Only the first entry of the measured results is summarized.
        if (!results.isEmpty()) out.add("Last result: " + results.get(0).summary());
        if (SaveCoalescer.enabled()) out.add("Database Optimizer: " + SaveCoalescer.stats());
        return out;
    }

    public static List<String> chunks() {
        ChunkReport r = FabricAddon.INSTANCE.optimizer.chunkReport();
        List<String> out = new ArrayList<>();
        // A report with zero loaded chunks is taken to mean no scan has run yet.
        if (r.loadedChunks() == 0) {
            out.add("No chunk scan yet.");
            return out;
        }
        out.add("Loaded Chunks: " + Ui.num(r.loadedChunks()) + "  Potentially unnecessary: "
                + Ui.num(r.potentiallyUnnecessary()));
        out.add("Entities: " + Ui.num(r.totalEntities()) + "  Dropped item entities: " + Ui.num(r.totalItems())
                + "  Hoppers: " + Ui.num(r.totalHoppers()));
        // When there are no warnings the placeholder is added and the addAll below adds nothing.
        if (r.warnings().isEmpty()) out.add("No warnings.");
        out.addAll(r.warnings());
        return out;
    }

    public static List<String> keeper() {
        FabricAddon a = FabricAddon.INSTANCE;
        // Status is computed for the current time so its online duration and detail are up to
        // date.
        KeeperSupervisor.Status s = a.keeperSupervisor.status(System.currentTimeMillis());
        AddonConfig.Keeper k = a.config().keeper;
        List<String> out = new ArrayList<>();
        // Make clear when the *whole addon* is off, which is a stronger state
        // than the Keeper's own switch.
        String off = a.settings().enabled ? " (disabled)" : " (Simple Eco Addons is OFF)";
        // The off suffix is appended only when the Keeper's own switch is off, and its wording
        // depends on the addon-wide setting.
        out.add("Server Keeper " + k.name + ": " + s.detail() + (k.enabled ? "" : off));
        out.add("Mode: " + a.keeper.mode());
        // Where it actually is; it is an invisible spectator, so this is how
        // an operator can confirm its position.
        ServerPlayer p = a.keeper.player();
        if (p != null) {
            out.add("In the world: entity id " + p.getId()
                    + " at " + p.getBlockX() + " " + p.getBlockY() + " " + p.getBlockZ()
                    + " (" + p.level().dimension().identifier() + ")");
            out.add("Invisible spectator on purpose: it can't be seen there.");
        }
        // Live player count, with the Keeper shown separately when present.
        MinecraftServer server = a.server();
        if (server != null) {
            int total = server.getPlayerList().getPlayerCount();
            // When the Keeper player exists it counts as one online player, so it is subtracted
            // and shown apart: a total of 5 reads "4 + the Keeper", and the result is clamped at
            // 0.
            out.add("Players online: " + (p != null
                    ? Math.max(0, total - 1) + " + the Keeper" : String.valueOf(total)));
        }
        // A zero online-since time means the Keeper is not online, so the duration line is
        // skipped; minutes are truncated.
        if (s.onlineSinceMillis() > 0) {
            out.add("Online for " + ((System.currentTimeMillis() - s.onlineSinceMillis()) / 60000) + " min");
        }
        // The configured spawn position, which may differ from the live position shown above.
        out.add("Position: " + k.dimension + " " + Ui.dec(k.x) + " " + Ui.dec(k.y) + " " + Ui.dec(k.z));
        out.add("Deaths: " + s.deaths() + "  Reconnects: " + s.rejoins());
        // An empty error string means no error has been recorded.
        if (!s.lastError().isEmpty()) out.add("Last error: " + s.lastError());
        return out;
    }

    public static List<String> treasury() {
        TreasuryLedger t = FabricAddon.INSTANCE.balancer.treasury();
        List<String> out = new ArrayList<>();
        out.add("Treasury: " + money(t.money()) + " (" + t.mode() + ")");
        out.add("Received: " + money(t.totalIn()) + "  Paid out: " + money(t.totalOut()));
        // Lists up to five held stock entries, with item ids made readable through Ui.pretty.
        for (Map.Entry<String, Long> e : t.topStock(5)) {
            out.add("Holds " + Ui.num(e.getValue()) + "x " + Ui.pretty(e.getKey()));
        }
        return out;
    }

    /** Whole-plugin "status" block. */
    public static List<String> status() {
        FabricAddon a = FabricAddon.INSTANCE;
        List<String> out = new ArrayList<>();
        out.add("Simple Eco Addons: " + (a.settings().enabled ? "ON" : "OFF"));
        out.add(a.economyStatus() + ". Money-only villagers: "
                + (a.config().features.moneyOnlyVillagers ? "ON" : "OFF"));
        out.add("1 emerald = " + money(a.balancer.rate()));
        // A health line is shown only when a report exists and it carries health data.
        a.balancer.lastReport().ifPresent(r -> {
            if (r.health() != null) {
                out.add("Health: " + r.health().score() + "/100 " + r.health().label()
                        + " - " + r.state().label());
            }
        });
        // The full performance and Keeper blocks are appended, so their placeholder lines appear
        // here too when they have no data.
        out.addAll(performance());
        out.addAll(keeper());
        return out;
    }
}

package tamir.simpleaddons.paper;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

import tamir.simpleaddons.core.economy.EconomySnapshot;
import tamir.simpleaddons.core.economy.HealthScore;
import tamir.simpleaddons.core.pricing.RateUpdate;
import tamir.simpleaddons.core.service.BalancerService;
import tamir.simpleaddons.core.treasury.TreasuryLedger;

/**
 * Runs the economy analysis. It snapshots the economy on the main thread, hands the
 * snapshot to the {@link BalancerService} for asynchronous analysis, then delivers the
 * result back on the main thread, announcing rate changes to staff.
 */
final class EconomyTasks {

    private final SimpleAddonsPlugin plugin;
    /**
     * Volatile because the async task writes it while tick and runAnalysis read it.
     */
    private volatile boolean running;
    private int secondsSinceSave;

    EconomyTasks(SimpleAddonsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Primary tick, once a second. Kicks an analysis when due and periodically saves. */
    void tick(long now) {
        BalancerService b = plugin.balancer();
        // Only one analysis at a time. Analysis is skipped entirely while Simple Eco is not ready.
        if (!running && plugin.ecoReady() && b.analysisDue(now)) {
            runAnalysis(false, null);
        }
        // Periodic asynchronous save of the balancer state if it has changed.
        if (++secondsSinceSave >= plugin.config().optimizer.database.addonSaveIntervalSeconds) {
            secondsSinceSave = 0;
            plugin.async(b::saveIfDirty);
        }
    }

    boolean running() {
        return running;
    }

    /**
     * Starts one analysis. Returns false if it could not start (Simple Eco unavailable or
     * already running). The result is delivered back on the main thread.
     */
    boolean runAnalysis(boolean forceApply, CommandSender requester) {
        SimpleEcoBridge eco = plugin.eco();
        if (eco == null || !eco.available()) {
            if (requester != null) {
                Texts.send(requester, "Simple Eco not found: there is no economy to analyze.", Texts.BAD);
            }
            return false;
        }
        if (running) {
            if (requester != null) {
                Texts.send(requester, "An analysis is already running.", Texts.WATCH);
            }
            return false;
        }

        BalancerService b = plugin.balancer();
        // Only this synchronous snapshot step is charged to the addon's per-tick cost. The async
        // analysis is not.
        long t0 = System.nanoTime();
        long now = System.currentTimeMillis();
        TreasuryLedger t = b.treasury();
        EconomySnapshot snapshot = eco.snapshot(now, t.totalIn(), t.totalOut());
        Set<UUID> excluded = plugin.excludedFromAnalysis();
        plugin.monitor().addAddonNanos(System.nanoTime() - t0);

        // Set only after both early returns, so a refused start leaves the flag untouched.
        running = true;
        if (requester != null) {
            Texts.send(requester, "Analyzing " + snapshot.players().size() + " Simple Eco accounts...", Texts.INFO);
        }

        plugin.async(() -> {
            BalancerService.AnalysisOutcome outcome = null;
            Throwable error = null;
            try {
                outcome = b.analyze(snapshot, excluded, forceApply);
            } catch (Throwable x) {
                error = x;
            }
            // Effectively final copies are needed so the values can be captured by the lambda.
            BalancerService.AnalysisOutcome out = outcome;
            Throwable err = error;
            plugin.sync(() -> deliver(out, err, requester));
            // On failure the flag is cleared right away. On success it stays set until deliver
            // runs, so tick cannot start a new analysis before this result is applied.
            if (err != null || out == null) {
                running = false;
            }
        });
        return true;
    }

    private void deliver(BalancerService.AnalysisOutcome outcome, Throwable error, CommandSender requester) {
        if (error != null || outcome == null) {
            // error can be null here when analyze returned null. The flag was cleared when the
            // analysis failed, and a later analysis may hold it now, so it is left alone.
            plugin.log().error("Economy analysis failed", error);
            if (requester != null) {
                Texts.send(requester, "The analysis failed; see the server log.", Texts.BAD);
            }
            return;
        }
        running = false;
        RateUpdate u = outcome.update();
        // Staff announcements depend on the config. The requester below gets the result either
        // way.
        if (u.changed() && plugin.config().pricing.announceRateChanges) {
            plugin.notifyAdmins("Emerald rate " + plugin.money(u.previous()) + " -> " + plugin.money(u.applied())
                    + " per emerald (target " + plugin.money(u.target()) + "). " + u.reason(), NamedTextColor.GOLD);
        }
        if (requester != null) {
            // The health value may be null, and the message then omits it.
            HealthScore h = outcome.report().health();
            Texts.send(requester, "Analysis done: " + outcome.report().state().label()
                    + (h != null ? ", health " + h.score() + "/100 (" + h.label() + ")" : "") + ".", Texts.GOOD);
            Texts.send(requester, u.changed()
                    ? "Rate now " + plugin.money(u.applied()) + " per emerald. " + u.reason()
                    : "Rate stays " + plugin.money(u.applied()) + ". " + u.reason(), Texts.INFO);
        }
    }
}

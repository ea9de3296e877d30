package tamir.simpleaddons.core.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import tamir.simpleaddons.core.AddonLog;
import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.core.optimize.ChunkReport;
import tamir.simpleaddons.core.optimize.ChunkStat;
import tamir.simpleaddons.core.optimize.CleanupReport;
import tamir.simpleaddons.core.optimize.LevelPolicy;
import tamir.simpleaddons.core.optimize.MeasuredResult;
import tamir.simpleaddons.core.optimize.MeasurementTracker;
import tamir.simpleaddons.core.optimize.OptimizationLevel;
import tamir.simpleaddons.core.optimize.PerformanceMonitor;
import tamir.simpleaddons.core.optimize.PerformanceSample;

/**
 * The performance control loop's brain. It owns the {@link PerformanceMonitor}
 * and {@link MeasurementTracker}, decides the optimization level through the
 * {@link LevelPolicy}, derives the live {@link ActionPlan}, evaluates chunk
 * scans into warnings (deduplicated so staff are not spammed), schedules
 * automatic cleanups, and turns cleanup/measurement outcomes into staff
 * messages and public announcements.
 *
 * Platform code feeds it samples, cleanup reports and chunk stats, then applies
 * the {@link ActionPlan} and drains the message queues. Nothing here touches
 * the game.
 */
public final class OptimizerService {

    public record LevelChange(OptimizationLevel from, OptimizationLevel to, double tps, long atMillis) { }

    /** Warnings de-duplicate on this window. */
    private static final long WARNING_REPEAT_MILLIS = 15 * 60_000L;

    private final AddonLog log;

    private AddonConfig config = AddonConfig.defaults();
    private final LevelPolicy policy = new LevelPolicy();
    private final PerformanceMonitor monitor = new PerformanceMonitor(900);
    private final MeasurementTracker measurements = new MeasurementTracker();

    /**
     * plan and chunkReport are volatile because their getters read without the lock.
     */
    private volatile ActionPlan plan = ActionPlan.VANILLA;
    private volatile ChunkReport chunkReport = ChunkReport.empty(0L);

    private CleanupReport lastCleanup;
    private CleanupReport pendingCleanup; // measured before it is announced
    private long lastAutoCleanupAt;

    private final Deque<String> staffMessages = new ArrayDeque<>();
    private final Deque<String> publicMessages = new ArrayDeque<>();
    private final Deque<LevelChange> levelChanges = new ArrayDeque<>();

    /** warning key -> when it was last raised, to avoid repeating every scan */
    private final Map<String, Long> warnedAt = new HashMap<>();

    public OptimizerService(AddonLog log) {
        this.log = log == null ? AddonLog.NOOP : log;
    }

    public synchronized void configure(AddonConfig cfg) {
        this.config = cfg;
        monitor.setCapacity(cfg.optimizer.monitor.historySeconds);
        if (!cfg.features.serverOptimization) {
            // Turning optimization off drops the policy back to its starting level.
            policy.reset();
        }
        // A manual level is applied immediately, even before the next sample.
        if ("MANUAL".equals(cfg.optimizer.mode)) {
            policy.update(Double.NaN, 0L, cfg);
        }
        this.plan = ActionPlan.forLevel(policy.current(), cfg);
    }

    public ActionPlan plan() {
        return plan;
    }

    public synchronized OptimizationLevel level() {
        return policy.current();
    }

    // --------------------------------------------------------------- samples

    /** Record a sample and run the loop. Returns the new level when it changed. */
    public synchronized Optional<LevelChange> onSample(PerformanceSample sample, double smoothedTps) {
        monitor.add(sample);
        long now = sample.atMillis();

        OptimizationLevel before = policy.current();
        OptimizationLevel after = policy.update(smoothedTps, now, config);

        LevelChange change = null;
        if (after != before) {
            plan = ActionPlan.forLevel(after, config);
            change = new LevelChange(before, after, smoothedTps, now);
            levelChanges.addFirst(change);
            while (levelChanges.size() > 20) levelChanges.removeLast();

            // The staff message mentions measuring only if the tracker accepted the new
            // measurement.
            boolean measured = measurements.start(before.title() + " -> " + after.title(), now, monitor);
            String msg = String.format(Locale.ROOT,
                    "%s %s (TPS %.1f).",
                    after.number() > before.number() ? "Optimization raised to" : "Optimization relaxed to",
                    after.title(),
                    Double.isNaN(smoothedTps) ? 20.0 : smoothedTps);
            staff(msg + (measured ? " Measuring the effect for 30 s." : ""));
            log.info(msg);
        }

        // Any due measurements resolve here; cleanup ones become public.
        for (MeasuredResult m : measurements.tick(now, monitor)) {
            // Matches the "Cleanup" label started in onCleanup(); renaming either one stops the
            // public announcement.
            if (m.label().startsWith("Cleanup") && pendingCleanup != null) {
                if (config.optimizer.cleanup.announce) {
                    publicMessages.addLast(pendingCleanup.announcement(m));
                }
                staff(m.summary());
                // Cleared so a cleanup is announced once.
                pendingCleanup = null;
            } else {
                staff(m.summary());
            }
        }
        return Optional.ofNullable(change);
    }

    // --------------------------------------------------------------- cleanup

    /** Should an automatic cleanup run now? */
    public synchronized boolean autoCleanupDue(long now) {
        if (!plan.autoCleanup()) return false;
        // lastAutoCleanupAt starts at 0, so with epoch time the first check is due at once. For
        // example, 30 minutes is 1,800,000 ms.
        return now - lastAutoCleanupAt >= config.optimizer.cleanup.autoIntervalMinutes * 60_000L;
    }

    /** Apply a completed cleanup's bookkeeping (platform gathered + removed items). */
    public synchronized void onCleanup(CleanupReport report) {
        this.lastCleanup = report;
        // Recorded before the dry-run and zero-removal checks, so those runs still restart the
        // auto timer.
        if ("auto".equals(report.trigger())) lastAutoCleanupAt = report.atMillis();
        if (report.dryRun() || report.totalRemoved() == 0) return;

        log.info("Smart Cleanup (" + report.trigger() + ") removed " + report.itemEntitiesRemoved()
                + " item entities (" + report.itemUnitsRemoved() + " items) and "
                + report.arrowsRemoved() + " arrows; kept " + report.totalKept() + ".");
        if (measurements.start("Cleanup", report.atMillis(), monitor)) {
            pendingCleanup = report; // announce after we measure the effect
        } else if (config.optimizer.cleanup.announce) {
            publicMessages.addLast(report.announcement(null));
        }
    }

    public synchronized Optional<CleanupReport> lastCleanup() {
        return Optional.ofNullable(lastCleanup);
    }

    // ------------------------------------------------------------- chunk scans

    /** Evaluate a platform scan into the report and any new (non-repeating) warnings. */
    public synchronized void onChunkScan(List<ChunkStat> chunks, long now) {
        ChunkReport report = ChunkReport.analyze(chunks, config, now);
        this.chunkReport = report;

        // Forgetting keys older than the window lets a warning repeat at most once per 15 minutes.
        warnedAt.entrySet().removeIf(e -> now - e.getValue() > WARNING_REPEAT_MILLIS);
        for (String w : report.warnings()) {
            // The key is the text up to and including the first ')' plus a category tag. "Chunk
            // 3, -7 (overworld) contains 400 entities ..." gives "Chunk 3, -7 (overworld)#entities".
            // Without a ')' the whole text is used.
            String key = w.substring(0, Math.min(w.length(), w.indexOf(')') + 1 > 0 ? w.indexOf(')') + 1 : w.length()))
                    + (w.contains("farm") ? "#farm" : w.contains("hopper") ? "#hopper"
                    : w.contains("redstone") ? "#redstone" : "#entities");
            if (!warnedAt.containsKey(key)) {
                warnedAt.put(key, now);
                staff(w);
            }
        }
    }

    public ChunkReport chunkReport() {
        return chunkReport;
    }

    // -------------------------------------------------------------- accessors

    public PerformanceMonitor monitor() {
        return monitor;
    }

    public List<MeasuredResult> measuredResults() {
        return measurements.recent();
    }

    public synchronized List<LevelChange> levelChanges() {
        return new ArrayList<>(levelChanges);
    }

    // --------------------------------------------------------------- messages

    private void staff(String message) {
        // Caps the queue at 50 and drops the oldest messages first.
        staffMessages.addLast(message);
        while (staffMessages.size() > 50) staffMessages.removeFirst();
    }

    /** Drain staff-facing messages for the messaging API to deliver. */
    public synchronized List<String> drainStaffMessages() {
        // Copying and clearing under the lock means no message is lost or delivered twice.
        List<String> out = new ArrayList<>(staffMessages);
        staffMessages.clear();
        return out;
    }

    /** Drain messages appropriate for broadcasting in public chat. */
    public synchronized List<String> drainPublicMessages() {
        List<String> out = new ArrayList<>(publicMessages);
        publicMessages.clear();
        return out;
    }
}

package tamir.simpleaddons.fabric.optimize;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.fabric.bridge.SimpleEcoBridge;

/**
 * Coalesces Simple Eco saves: while enabled, callers of {@link #defer} skip
 * their own save, and the pending batch is flushed through the bridge once it
 * is old enough ({@link #flushIfDue}) or when the coalescer is turned off
 * ({@link #disableAndFlush}).
 */
public final class SaveCoalescer {

    private static volatile boolean enabled;
    private static volatile boolean flushing;
    private static volatile long firstDeferredAt = -1L;
    private static volatile long deferredCount;
    private static volatile long flushCount;

    /** Longest time a deferred save may stay pending before it is flushed. */
    private static long maxDelayMillis = 5000L;

    private SaveCoalescer() {}

    /** Refresh from the live config and whether Simple Eco is present. */
    public static void configure(AddonConfig config, boolean simpleEcoPresent) {
        AddonConfig.Database db = config.optimizer.database;
        enabled = simpleEcoPresent
            && config.features.serverOptimization
            && config.optimizer.moduleEnabled("database")
            && db.coalesceSimpleEcoSaves;
        // Seconds to milliseconds, for example 5 becomes 5000.
        maxDelayMillis = db.simpleEcoMaxDelaySeconds * 1000L;
    }

    /**
     * Returns true if the caller should skip its own save right now.
     * Never defers while a flush is in progress.
     */
    public static boolean defer() {
        if (!enabled || flushing) return false;
        // Only the first deferral starts the clock, so later deferrals do not push the deadline
        // back.
        if (firstDeferredAt < 0) firstDeferredAt = System.currentTimeMillis();
        deferredCount++;
        return true;
    }

    /**
     * Flushes once a deferred batch has been pending at least
     * {@link #maxDelayMillis}, or right away if coalescing is disabled.
     */
    public static void flushIfDue(SimpleEcoBridge bridge, long now) {
        if (bridge == null || firstDeferredAt < 0) return;
        // While disabled, any pending batch is flushed at once instead of waiting.
        if (enabled && now - firstDeferredAt < maxDelayMillis) return;
        flush(bridge);
    }

    /** Turns coalescing off and flushes anything pending. */
    public static void disableAndFlush(SimpleEcoBridge bridge) {
        enabled = false;
        if (bridge != null && firstDeferredAt >= 0) flush(bridge);
    }

    private static void flush(SimpleEcoBridge bridge) {
        // While set, defer returns false, so the save run by the bridge is not itself deferred.
        flushing = true;
        try {
            bridge.save();
            flushCount++;
        } finally {
            // The batch is reset even if save throws, so a failed flush is not retried until
            // something is deferred again. It is reset before flushing is cleared, so a defer
            // that follows starts a new batch.
            firstDeferredAt = -1;
            flushing = false;
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    public static String stats() {
        return deferredCount + " Simple Eco writes coalesced into " + flushCount + " flushes";
    }
}

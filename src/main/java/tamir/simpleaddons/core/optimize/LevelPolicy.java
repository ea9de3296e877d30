package tamir.simpleaddons.core.optimize;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * The dynamic TPS level rules: given the level TPS thresholds, the current level,
 * when a threshold was first crossed and the current time, decide whether to
 * escalate after the confirmation time or de-escalate one level at a time after
 * the recovery delay.
 */
public final class LevelPolicy {
    private OptimizationLevel current = OptimizationLevel.NORMAL;

    /** Millis since the (de-)escalation condition first became true; -1 = not pending. */
    private long escalateSince = -1;
    private long recoverSince = -1;

    public OptimizationLevel current() {
        return current;
    }

    /** Force back to NORMAL. */
    public void reset() {
        current = OptimizationLevel.NORMAL;
        escalateSince = -1;
        recoverSince = -1;
    }

    /** The raw TPS-driven level, ignoring confirmation times and manual mode. */
    public static OptimizationLevel desiredFor(double tps, AddonConfig.Optimizer o) {
        // The most severe threshold is checked first, which assumes emergencyTps < level3Tps <
        // level2Tps < level1Tps. The comparison is strict, so TPS equal to a threshold stays at
        // the milder level.
        if (tps < o.emergencyTps) return OptimizationLevel.EMERGENCY;
        if (tps < o.level3Tps) return OptimizationLevel.PERFORMANCE;
        if (tps < o.level2Tps) return OptimizationLevel.BALANCED;
        if (tps < o.level1Tps) return OptimizationLevel.LIGHT;
        return OptimizationLevel.NORMAL;
    }

    /** The threshold currently associated with a level (for the de-escalation margin). */
    public static double thresholdFor(OptimizationLevel level, AddonConfig.Optimizer o) {
        return switch (level) {
            // update() never asks for NORMAL's threshold, because de-escalation needs a current
            // level above NORMAL.
            case NORMAL -> 20.0;
            case LIGHT -> o.level1Tps;
            case BALANCED -> o.level2Tps;
            case PERFORMANCE -> o.level3Tps;
            case EMERGENCY -> o.emergencyTps;
        };
    }

    /**
     * Update the state machine with the latest TPS sample. Returns the level in
     * force after this tick. Manual mode locks the level to {@code manualLevel}.
     */
    public OptimizationLevel update(double tps, long nowMillis, AddonConfig config) {
        AddonConfig.Optimizer o = config.optimizer;
        if (!config.features.serverOptimization) {
            reset();
            return current;
        }
        if ("MANUAL".equals(o.mode)) {
            // of() clamps an out-of-range manualLevel to 0..4.
            current = OptimizationLevel.of(o.manualLevel);
            escalateSince = -1;
            recoverSince = -1;
            return current;
        }
        if (Double.isNaN(tps)) {
            // Pending timers are kept, so a missing sample does not restart a confirmation.
            return current; // no sample yet; hold the current level
        }
        OptimizationLevel desired = desiredFor(tps, o);

        // Escalation jumps straight to the desired level, possibly skipping levels. The timer runs
        // from the first crossing even if the desired level changes while it is pending.
        if (desired.ordinal() > current.ordinal()) {
            // Escalating (going to a LOWER TPS level). Emergency uses its own confirmation time.
            recoverSince = -1;
            if (escalateSince < 0) {
                escalateSince = nowMillis;
            }
            long need = (desired == OptimizationLevel.EMERGENCY
                    ? o.emergencyAfterSeconds : o.escalateAfterSeconds) * 1000L;
            if (nowMillis - escalateSince >= need) {
                current = desired;
                escalateSince = -1;
            }
        } else if (desired.ordinal() < current.ordinal()) {
            // De-escalating: require TPS clear of the current level by the margin,
            // sustained for the recovery window, then step down ONE level at a time.
            escalateSince = -1;
            // With level2Tps 17 and a margin of 1.5, BALANCED needs 18.5 TPS to step down. The cap
            // at 20 keeps a high threshold plus margin reachable.
            double needTps = Math.min(20.0, thresholdFor(current, o) + o.recoveryMarginTps);
            if (tps >= needTps) {
                if (recoverSince < 0) {
                    recoverSince = nowMillis;
                }
                if (nowMillis - recoverSince >= o.recoverAfterSeconds * 1000L) {
                    current = OptimizationLevel.of(current.number() - 1);
                    // Each further step needs another full window. With 60 s, going from EMERGENCY
                    // to NORMAL takes at least 4 minutes.
                    recoverSince = nowMillis; // re-confirm before the next step down
                }
            } else {
                recoverSince = -1;
            }
        } else {
            // Reaching the desired level clears both timers, so the next change starts a fresh
            // confirmation.
            escalateSince = -1;
            recoverSince = -1;
        }
        return current;
    }
}

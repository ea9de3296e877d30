package tamir.simpleaddons.core.optimize;

import java.util.Locale;

/**
 * A before/after performance comparison around an optimization action, built from the
 * {@link PerformanceMonitor}'s time windows.
 */
public record MeasuredResult(
        /** What was measured. */
        String label,
        long atMillis,
        double beforeTps,
        double afterTps,
        double beforeMspt,
        double afterMspt,
        int beforeSamples,
        int afterSamples
) {
    /** MSPT recovered (before minus after). */
    public double msptRecovered() {
        // A positive value means ticks got faster after the action.
        return beforeMspt - afterMspt;
    }

    /**
     * A "workload reduced" percentage derived from the measured MSPT change.
     * 0 when no improvement.
     */
    public double workloadReducedPercent() {
        // A zero or negative baseline, or no improvement, gives 0. 50 ms falling to 40 ms gives
        // 20%.
        if (beforeMspt <= 0 || afterMspt >= beforeMspt) {
            return 0;
        }
        return 100.0 * (beforeMspt - afterMspt) / beforeMspt;
    }

    /** Human summary for logs/status. */
    public String summary() {
        String change = afterMspt < beforeMspt
                ? String.format(Locale.ROOT, "estimated workload reduced %.0f%%", workloadReducedPercent())
                : "no measurable improvement";
        return String.format(Locale.ROOT,
                "%s: before %.1f TPS / %.1f ms, after %.1f TPS / %.1f ms (%s, measured over %ds/%ds)",
                label, beforeTps, beforeMspt, afterTps, afterMspt, change,
                beforeSamples, afterSamples);
    }
}

package tamir.simpleaddons.core.optimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Captures TPS/MSPT windows around an optimization action and reports the measured
 * values once the post-action window is sampled. Pure logic over
 * {@link PerformanceMonitor} history: start a measurement now, and the tracker
 * completes it {@link #WINDOW_MILLIS} later by averaging the samples that arrived
 * after the start.
 */
public final class MeasurementTracker {
    /** The action window examined on each side of an optimization. */
    public static final long WINDOW_MILLIS = 30_000L;

    /** Minimum number of samples a window needs to be averaged. */
    private static final int MIN_SAMPLES = 10;

    private record Pending(String label, long startedAt, double beforeTps, double beforeMspt, int beforeSamples) {
    }

    private final List<Pending> pending = new ArrayList<>();
    private final Deque<MeasuredResult> completed = new ArrayDeque<>();

    /**
     * Start a measurement with its "before" window already behind it. Returns false
     * (and records nothing) when there are too few samples to be meaningful.
     */
    public synchronized boolean start(String label, long nowMillis, PerformanceMonitor monitor) {
        // The before window is the 30 s ending now. Element 0 is used as TPS and element 1 as
        // MSPT.
        Optional<double[]> before = monitor.average(nowMillis - WINDOW_MILLIS, nowMillis, MIN_SAMPLES);
        if (before.isEmpty()) {
            return false;
        }
        int n = monitor.since(nowMillis - WINDOW_MILLIS).size();
        pending.add(new Pending(label, nowMillis, before.get()[0], before.get()[1], n));
        return true;
    }

    /** Complete any measurements whose after-window has elapsed relative to {@code nowMillis}. */
    public synchronized List<MeasuredResult> tick(long nowMillis, PerformanceMonitor monitor) {
        List<MeasuredResult> done = new ArrayList<>();
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // A measurement completes only on the first tick at least 30 s after it started.
            if (nowMillis - p.startedAt < WINDOW_MILLIS) {
                continue; // after-window still being collected
            }
            it.remove();
            // After-window starts just after the action and allows 1.5 s of slack at the end.
            Optional<double[]> after = monitor.average(
                    p.startedAt + 1, p.startedAt + WINDOW_MILLIS + 1500, MIN_SAMPLES);
            if (after.isEmpty()) {
                continue; // drop the measurement rather than report a bogus number
            }
            // since() counts everything up to now, so a late tick can see more than 30 s of
            // samples. The count is capped at 30.
            int n = monitor.since(p.startedAt + 1).size();
            MeasuredResult r = new MeasuredResult(p.label, nowMillis, p.beforeTps,
                    after.get()[0], p.beforeMspt, after.get()[1], p.beforeSamples,
                    Math.min(n, (int) (WINDOW_MILLIS / 1000)));
            // Newest first, and only the 20 most recent are kept.
            completed.addFirst(r);
            while (completed.size() > 20) {
                completed.removeLast();
            }
            done.add(r);
        }
        return done;
    }

    /** Up to the 20 most recent completed measurements, newest first. */
    public synchronized List<MeasuredResult> recent() {
        // Returns a copy, so callers cannot change the history.
        return new ArrayList<>(completed);
    }
}

package tamir.simpleaddons.core.optimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Bounded buffer of samples (capacity at least 60); the oldest samples are
 * dropped first. Thread-safe.
 */
public final class PerformanceMonitor {

    private final Deque<PerformanceSample> samples = new ArrayDeque<>();
    private int capacity;

    /**
     * Capacity counts samples and has a floor of 60, so a request for 30 keeps 60.
     */
    public PerformanceMonitor(int capacitySeconds) { this.capacity = Math.max(60, capacitySeconds); }

    public synchronized void setCapacity(int capacitySeconds) {
        // Shrinking drops the oldest samples at once, so the size never exceeds capacity.
        this.capacity = Math.max(60, capacitySeconds);
        while (samples.size() > capacity) samples.removeFirst();
    }

    public synchronized void add(PerformanceSample sample) {
        // Null samples are ignored, so latest() and the averages never see null.
        if (sample == null) return;
        samples.addLast(sample);
        while (samples.size() > capacity) samples.removeFirst();
    }

    public synchronized Optional<PerformanceSample> latest() {
        return Optional.ofNullable(samples.peekLast());
    }

    /** Samples taken at or after fromMillis, oldest first. */
    public synchronized List<PerformanceSample> since(long fromMillis) {
        List<PerformanceSample> out = new ArrayList<>();
        for (PerformanceSample s : samples) if (s.atMillis() >= fromMillis) out.add(s);
        return out;
    }

    /**
     * Average TPS and MSPT of non-NaN samples in [fromMillis, toMillis].
     * Empty when fewer than minSamples (at least one) such samples exist.
     */
    public synchronized Optional<double[]> average(long fromMillis, long toMillis, int minSamples) {
        double tps = 0, mspt = 0; int n = 0;
        for (PerformanceSample s : samples) {
            if (s.atMillis() < fromMillis || s.atMillis() > toMillis) continue;
            // A sample is skipped if either value is NaN, so both averages divide by the same
            // count.
            if (Double.isNaN(s.tps()) || Double.isNaN(s.mspt())) continue;
            tps += s.tps(); mspt += s.mspt(); n++;
        }
        // A minSamples of zero or less still needs one sample, which also keeps n above zero for
        // the division.
        if (n < Math.max(1, minSamples)) return Optional.empty();
        return Optional.of(new double[]{tps / n, mspt / n});
    }

    public synchronized int size() { return samples.size(); }
}

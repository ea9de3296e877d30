package tamir.simpleaddons.core.economy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Sliding window of {@link HistorySample}s for the economy analysis, limited to
 * a capacity of at least 2 samples. Persistence goes through {@link #all()} /
 * {@link #replaceAll(List)}.
 */
public final class EconomyHistory {

    private final Deque<HistorySample> samples = new ArrayDeque<>();
    private int capacity;

    public EconomyHistory(int capacity) {
        // Values below 2 are raised to 2, so at least two samples are always kept.
        this.capacity = Math.max(2, capacity);
    }

    public void setCapacity(int capacity) {
        this.capacity = Math.max(2, capacity);
        // Shrinking the capacity drops the oldest samples at once.
        trim();
    }

    /** Append a sample, dropping the oldest beyond capacity. */
    public void add(HistorySample sample) {
        if (sample == null) {
            return;
        }
        // Kept in insertion order without sorting. The lookups below assume oldest first, which
        // only replaceAll() enforces.
        samples.addLast(sample);
        trim();
    }

    /** Replace the whole window (load path); sorts by time and applies the capacity limit. */
    public void replaceAll(List<HistorySample> loaded) {
        samples.clear();
        if (loaded != null) {
            loaded.stream()
                    .filter(s -> s != null)
                    .sorted((a, b) -> Long.compare(a.atMillis(), b.atMillis()))
                    .forEach(samples::addLast);
        }
        trim();
    }

    private void trim() {
        while (samples.size() > capacity) {
            samples.removeFirst();
        }
    }

    /** Snapshot copy, oldest first. */
    public List<HistorySample> all() {
        return new ArrayList<>(samples);
    }

    public int size() {
        return samples.size();
    }

    /** Most recent sample, if any. */
    public Optional<HistorySample> latest() {
        return Optional.ofNullable(samples.peekLast());
    }

    /**
     * Last sample in window order that is at least {@code minAgeMillis} older
     * than {@code nowMillis}: the baseline of the "per hour" figures. Empty when
     * no retained sample is old enough (still collecting).
     */
    public Optional<HistorySample> atLeastOlderThan(long nowMillis, long minAgeMillis) {
        HistorySample best = null;
        // Keeps the last match, which is the newest sample that is old enough. Example: samples at
        // 0, 5 and 12 min, now 20 min, minimum age 10 -> the 5-min sample.
        for (HistorySample s : samples) {
            if (nowMillis - s.atMillis() >= minAgeMillis) {
                best = s;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * First sample in window order inside {@code [now - windowMillis, now]} — the
     * baseline of the "Last 24 h" figures. Empty when every sample is older than
     * the window (still collecting).
     */
    public Optional<HistorySample> oldestWithin(long nowMillis, long windowMillis) {
        // Returns at the first match, which is the oldest retained sample inside the window.
        // Example: samples at 0, 5 and 12 h, now 26 h, window 24 h -> the 5-h sample.
        for (HistorySample s : samples) {
            if (nowMillis - s.atMillis() <= windowMillis) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }
}

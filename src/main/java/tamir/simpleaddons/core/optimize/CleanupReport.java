package tamir.simpleaddons.core.optimize;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The result of a Smart Cleanup run: the entities that were removed, with the
 * keep-reasons split out. {@link #announcement(MeasuredResult)} only claims an MSPT
 * recovery when a measured one is given.
 */
public record CleanupReport(
        long atMillis,
        boolean dryRun,
        int itemEntitiesRemoved,
        long itemUnitsRemoved,
        int arrowsRemoved,
        Map<CleanupPolicy.Decision, Integer> kept,
        String trigger
) {
    public CleanupReport {
        // A null map becomes empty, and the copy keeps the report immutable.
        kept = kept == null ? Map.of() : Map.copyOf(kept);
    }

    public int totalRemoved() {
        return itemEntitiesRemoved + arrowsRemoved;
    }

    public int totalKept() {
        return kept.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Mutable accumulator filled while scanning. */
    public static final class Builder {
        private int items;
        private long units;
        private int arrows;
        /**
         * EnumMap iterates in Decision declaration order.
         */
        private final Map<CleanupPolicy.Decision, Integer> kept = new EnumMap<>(CleanupPolicy.Decision.class);

        public void removedItem(int count) {
            items++;
            // A removed entity always counts once. A negative stack count adds no units.
            units += Math.max(0, count);
        }

        public void removedArrow() {
            arrows++;
        }

        public void kept(CleanupPolicy.Decision reason) {
            kept.merge(reason, 1, Integer::sum);
        }

        public CleanupReport build(long now, boolean dryRun, String trigger) {
            return new CleanupReport(now, dryRun, items, units, arrows, kept, trigger);
        }
    }

    /** The announcement line, optionally with a measured MSPT recovery. */
    public String announcement(MeasuredResult measured) {
        String base = String.format(Locale.ROOT, "Optimization cleanup removed %,d abandoned entities",
                totalRemoved());
        // Below 0.1 the %.1f format would print 0.0, so smaller or negative changes, and a null
        // measurement, give the plain sentence.
        if (measured != null && measured.msptRecovered() >= 0.1) {
            return base + String.format(Locale.ROOT, " and recovered approximately %.1f MSPT (measured).",
                    measured.msptRecovered());
        }
        return base + ".";
    }
}

package tamir.simpleaddons.fabric.optimize;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Counts block update pressure per chunk and optionally throttles a chunk
 * that exceeds the per-tick budget by dropping surplus updates.
 */
public final class RedstoneCounter {

    /** Whether update counting is enabled. */
    public static volatile boolean enabled;
    /** Drop surplus updates over the per-tick budget. */
    public static volatile boolean throttle;
    /** Per-tick update budget per chunk. */
    public static volatile int perTickBudget = Integer.MAX_VALUE;
    /** Total updates dropped by throttling. */
    private static long throttled;

    /**
     * Keyed by Level identity, one chunk-to-count map per level.
     */
    private static final Map<Level, Long2IntOpenHashMap> CURRENT = new IdentityHashMap<>();
    private static final Map<Level, Long2IntOpenHashMap> LAST_SECOND = new IdentityHashMap<>();
    private static final Map<Level, Long2IntOpenHashMap> THIS_TICK = new IdentityHashMap<>();
    private static final Long2IntOpenHashMap EMPTY = new Long2IntOpenHashMap();

    private RedstoneCounter() {}

    /** Counts one update. Returns true if the update is dropped. */
    public static boolean countAndShouldSkip(Level level, BlockPos pos) {
        // An arithmetic shift floors to the chunk coordinate, including for negative values: -1 >>
        // 4 = -1.
        long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        // Counts every update, even dropped ones, so the scanner sees the full pressure.
        CURRENT.computeIfAbsent(level, l -> new Long2IntOpenHashMap()).addTo(key, 1);
        if (!throttle) return false;
        // addTo returns the count before the increment. With a budget of 50, updates 1 to 50 pass
        // and the 51st is dropped.
        int before = THIS_TICK.computeIfAbsent(level, l -> new Long2IntOpenHashMap()).addTo(key, 1);
        if (before >= perTickBudget) {
            throttled++;
            return true;
        }
        return false;
    }

    /** Reset the per-tick throttle counters. */
    public static void onTick() {
        // Clears the maps in place, so each level keeps its map between ticks.
        if (!THIS_TICK.isEmpty()) THIS_TICK.values().forEach(Long2IntOpenHashMap::clear);
    }

    /** Roll the last-second buckets (called at the optimizer's ~1 Hz loop). */
    public static void rotateSecond() {
        LAST_SECOND.clear();
        for (var e : CURRENT.entrySet()) {
            // Copies before clearing, because the CURRENT map is reused for the next second.
            LAST_SECOND.put(e.getKey(), new Long2IntOpenHashMap(e.getValue()));
            e.getValue().clear();
        }
    }

    /** Last-second counts for one level, for the chunk scanner. */
    public static Long2IntOpenHashMap lastSecond(Level level) {
        Long2IntOpenHashMap m = LAST_SECOND.get(level);
        // A shared empty map is returned for unknown levels, so callers must not write to the
        // result.
        return m == null ? EMPTY : m;
    }

    public static long throttledUpdates() {
        return throttled;
    }

    public static void clear() {
        CURRENT.clear();
        LAST_SECOND.clear();
        THIS_TICK.clear();
    }
}

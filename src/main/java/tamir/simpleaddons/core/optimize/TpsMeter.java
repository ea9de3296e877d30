package tamir.simpleaddons.core.optimize;

/**
 * Computes TPS from recorded server tick completion timestamps.
 *
 * Bounded to maxTps. Returns NaN when fewer than two ticks have been
 * recorded, so a fresh start never reports a fake reading.
 */
public final class TpsMeter {

    private final long[] stamps;   // ring buffer of tick completion times in nanoseconds
    private int next;
    private int count;

    public TpsMeter(int capacity) {
        // The buffer always has at least 40 slots.
        this.stamps = new long[Math.max(40, capacity)];
    }

    public TpsMeter() { this(1200); } // 60 s at 20 TPS

    /** Called once per completed server tick with the current monotonic time. */
    public void onTick(long nanoTime) {
        stamps[next] = nanoTime;
        // Once the buffer is full, the oldest stamp is overwritten.
        next = (next + 1) % stamps.length;
        if (count < stamps.length) count++;
    }

    /**
     * TPS over the last windowSeconds, as of nowNanos. NaN if fewer than two
     * ticks have been recorded. Idle windows (server stalled) yield a low value
     * measured from the newest tick to now.
     */
    public double tps(double windowSeconds, long nowNanos, double maxTps) {
        if (count < 2) return Double.NaN;
        long window = (long) (windowSeconds * 1_000_000_000d);

        int newestIdx = (next - 1 + stamps.length) % stamps.length;
        long newest = stamps[newestIdx];

        int ticks = 0;
        long oldest = newest;
        // Walk backwards counting in-window ticks; oldest becomes the earliest kept.
        for (int i = 1; i < count; i++) {
            int idx = (newestIdx - i + stamps.length) % stamps.length;
            // Stamps only grow with monotonic time, so the first stamp outside the window ends the
            // walk.
            if (nowNanos - stamps[idx] > window) break;
            oldest = stamps[idx];
            ticks++;
        }
        if (ticks == 0) {
            // No older tick inside the window: server effectively stalled.
            double since = (nowNanos - newest) / 1_000_000_000d;
            // A newest tick 0.25 s before now gives 4 TPS, capped at maxTps.
            return since <= 0 ? maxTps : Math.min(maxTps, 1d / since);
        }
        // ticks counts intervals, and the gap since the newest tick is added so a stall lowers the
        // result. For example, 20 intervals over 0.95 s plus 0.05 s idle gives 20 TPS.
        double elapsed = (newest - oldest) / 1_000_000_000d
                + Math.max(0L, (nowNanos - newest) / 1_000_000_000d);
        if (elapsed <= 0) return maxTps;
        return Math.min(maxTps, ticks / elapsed);
    }

    public int samples() { return count; }
}

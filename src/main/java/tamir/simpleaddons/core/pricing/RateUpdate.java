package tamir.simpleaddons.core.pricing;

/** Result of one pricing cycle (or a manual set). */
public record RateUpdate(
        long previous,
        long target,
        long applied,
        double targetChangePercent,
        boolean changed,
        String reason,
        long atMillis) {

    /**
     * A hold reports target equal to rate, 0% change and changed false.
     */
    public static RateUpdate hold(long rate, String reason, long now) {
        return new RateUpdate(rate, rate, rate, 0.0, false, reason, now);
    }
}

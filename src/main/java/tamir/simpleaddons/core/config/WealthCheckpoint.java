package tamir.simpleaddons.core.config;

/**
 * One measured sample: the total wealth at that moment and the
 * money-per-emerald ratio in use then.
 */
public final class WealthCheckpoint {

    /** Total wealth at the measurement moment. */
    public long wealth;
    /** Money per emerald at the measurement moment. */
    public double moneyPerEmerald;

    /**
     * Leaves wealth at 0 and moneyPerEmerald at 0.0 until the fields are assigned.
     */
    public WealthCheckpoint() {
    }

    public WealthCheckpoint(long wealth, double moneyPerEmerald) {
        this.wealth = wealth;
        this.moneyPerEmerald = moneyPerEmerald;
    }
}

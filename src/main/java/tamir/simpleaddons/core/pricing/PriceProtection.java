package tamir.simpleaddons.core.pricing;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.util.MoneyMath;

/**
 * Step-limited, clamped rate updates: a price can only converge toward a
 * target at a bounded speed per update.
 */
public final class PriceProtection {

    private PriceProtection() {}

    public static long clampToBounds(long rate, AddonConfig.Pricing p) {
        return MoneyMath.clamp(rate, p.minMoneyPerEmerald, p.maxMoneyPerEmerald);
    }

    /**
     * One smoothed step from previous toward target, move = ceil/floor(
     * (target-previous) * factor), then capped per direction by percent.
     */
    public static long step(long previous, long target, AddonConfig.Pricing p) {
        long prev = clampToBounds(previous, p);
        long goal = clampToBounds(target, p);
        if (goal == prev) return prev;
        double distance = goal - (double) prev;
        double smoothed = distance * p.priceSmoothingFactor;
        // Rounding away from zero makes even a small distance move at least one unit.
        long move = (long) (smoothed > 0 ? Math.ceil(smoothed) : Math.floor(smoothed));
        if (move == 0L) move = distance > 0 ? 1L : -1L;

        // Percent caps use the clamped previous price, and the floor of 1 keeps small prices
        // movable. With prev 1000, goal 2000, factor 0.3 and a 5% cap, move 300 is cut to 50 and
        // the result is 1050.
        long maxUp = Math.max(1L, (long) Math.floor(prev * p.maxIncreasePercentPerUpdate / 100.0));
        long maxDown = Math.max(1L, (long) Math.floor(prev * p.maxDecreasePercentPerUpdate / 100.0));
        if (move > maxUp) move = maxUp;
        if (move < -maxDown) move = -maxDown;

        long next = MoneyMath.add(prev, move);
        // Never overshoot the target.
        if (distance > 0 && next > goal) next = goal;
        if (distance < 0 && next < goal) next = goal;
        return clampToBounds(next, p);
    }
}

package tamir.simpleaddons.core.pricing;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.economy.EconomyState;
import tamir.simpleaddons.core.util.MoneyMath;

/**
 * Next-price decision: compute the target from wealth and inflation, then
 * approach it through step-limited smoothing, min/max clamps via
 * PriceProtection, and the update interval gate — or hold, or leave the
 * price unapplied when automatic changes are off.
 */
public final class RateEngine {

    private RateEngine() {}

    /** Target rate from the report, policy, and inflation state. */
    public static long targetRate(EconomyReport report, AddonConfig config) {
        AddonConfig.Pricing p = config.pricing;
        double raw = WealthCurve.moneyPerEmerald(report.wealthBasis(), p.wealthCheckpoints);
        raw *= inflationBias(report.state(), config);
        // The rate is raised to at least 1, then clamped, so the configured bounds win over that
        // floor.
        return PriceProtection.clampToBounds(Math.max(1L, MoneyMath.roundNonNegative(raw)), p);
    }

    /** Inflation bias as a target multiplier; neutral when protection is off. */
    public static double inflationBias(EconomyState state, AddonConfig config) {
        // A null state or disabled protection gives a neutral bias.
        if (!config.features.inflationProtection || state == null) return 1.0;
        double max = config.pricing.maxInflationBias;
        return switch (state) {
            case INFLATION -> 1.0 + max;
            case SLIGHT_INFLATION -> 1.0 + max / 2.0;
            // With a max of 0.2, the multipliers are 1.2, 1.1 and 0.8. Any other state is neutral.
            case DEFLATION -> 1.0 - max;
            default -> 1.0;
        };
    }

    /**
     * Compute the rate for this cycle. lastAppliedAtMillis throttles the
     * applied price to one change per priceUpdateIntervalMinutes unless
     * forced; the target is still computed between intervals.
     */
    public static RateUpdate next(long previousRate, EconomyReport report, AddonConfig config,
                                  long lastAppliedAtMillis, long nowMillis, boolean force) {
        AddonConfig.Pricing p = config.pricing;
        // The previous rate is clamped first, so every return, holds included, stays inside the
        // bounds.
        long prev = PriceProtection.clampToBounds(previousRate, p);

        // These gates are checked in this order. Each one holds with target equal to prev and 0%
        // change.
        if (!config.features.villagerBalancing) {
            return RateUpdate.hold(prev, "Villager Balancing is off: price is frozen.", nowMillis);
        }
        if (report == null) {
            return RateUpdate.hold(prev, "No economy analysis yet.", nowMillis);
        }
        if (report.activePlayers() < config.economy.minimumPlayersForUpdate) {
            return RateUpdate.hold(prev, "Not enough active players ("
                    + report.activePlayers() + "/" + config.economy.minimumPlayersForUpdate
                    + "): price holds.", nowMillis);
        }

        long target = targetRate(report, config);
        // The prev 0 guard avoids division by zero. Prev 100 and target 120 give 20.0%.
        double changePercent = prev == 0 ? 0.0 : (target - prev) * 100.0 / prev;

        // The target is still reported, but applied stays prev. force bypasses this gate.
        if (!config.features.automaticPriceChanges && !force) {
            return new RateUpdate(prev, target, prev, changePercent, false,
                    "Not applied: Automatic Price Changes is off.", nowMillis);
        }
        long interval = config.pricing.priceUpdateIntervalMinutes * 60_000L;
        // A lastAppliedAtMillis of zero or less means nothing was applied yet, so the first update
        // is not gated.
        if (!force && lastAppliedAtMillis > 0 && nowMillis - lastAppliedAtMillis < interval) {
            // With a 30 min interval and 10.5 min elapsed, 19.5 min remain. Integer division shows
            // 19, and anything under a minute shows 1.
            long minutes = Math.max(1L, ((interval - (nowMillis - lastAppliedAtMillis)) / 60_000L));
            return new RateUpdate(prev, target, prev, changePercent, false,
                    "Next price update in " + minutes + " min.", nowMillis);
        }

        // Each cycle applies at most one bounded step, so reaching the target takes several
        // intervals.
        long applied = PriceProtection.step(prev, target, p);
        boolean changed = applied != prev;
        String reason = changed
                ? "Rate moved toward the fair price"
                        + (report.state() == null ? "." : " (" + report.state().label() + ").")
                : "Price is already fair.";
        return new RateUpdate(prev, target, applied, changePercent, changed, reason, nowMillis);
    }

    /** Manual set: clamp to bounds and return an applied update immediately. */
    public static RateUpdate manual(long previousRate, long requested, AddonConfig config,
                                    String actor, long nowMillis) {
        long prev = PriceProtection.clampToBounds(previousRate, config.pricing);
        // A request below 1 is raised to 1 before clamping.
        long applied = PriceProtection.clampToBounds(Math.max(1L, requested), config.pricing);
        double change = prev == 0 ? 0.0 : (applied - prev) * 100.0 / prev;
        String reason = "Set manually by " + (actor == null ? "an admin" : actor)
                + (applied != requested ? " (clamped to the configured min/max)" : "") + ".";
        // For a manual set, target and applied are the same value.
        return new RateUpdate(prev, applied, applied, change, applied != prev, reason, nowMillis);
    }
}

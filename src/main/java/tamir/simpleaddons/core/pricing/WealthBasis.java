package tamir.simpleaddons.core.pricing;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.util.MoneyMath;

/**
 * Reduces the smoothed distribution to the single wealth number that drives
 * pricing. Mostly the median (robust to whales), with a capped share of the
 * mean so real wealth growth is still felt, nudged by concentration.
 */
public final class WealthBasis {

    private WealthBasis() {}

    /**
     * @param smoothedMedian  smoothed median wealth
     * @param smoothedAverage smoothed average wealth
     * @param topShare        share of wealth held at the top, in [0,1], for the concentration nudge
     */
    public static long compute(long smoothedMedian, long smoothedAverage, double topShare,
                               AddonConfig.Pricing p) {
        long median = Math.max(0L, smoothedMedian);
        long average = Math.max(0L, smoothedAverage);
        // Cap the mean's influence so whales cannot inflate the basis.
        double cappedAverage = Math.min(average, Math.max(1d, median) * p.averageCapMultiple);
        double blend = p.medianWeight * median + (1.0 - p.medianWeight) * cappedAverage;
        // Concentration nudge: in [-max, +max]; neutral at 50% top share.
        double adj = MoneyMath.clamp((topShare - 0.5) * 0.5,
                -p.maxConcentrationAdjustment, p.maxConcentrationAdjustment);
        // A negative blend rounds to 0.
        return MoneyMath.roundNonNegative(blend * (1.0 + adj));
    }
}

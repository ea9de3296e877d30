package tamir.simpleaddons.core.pricing;

import java.util.List;

import tamir.simpleaddons.core.config.WealthCheckpoint;

/**
 * Interpolates target money-per-emerald from the wealth basis using a
 * log-log checkpoint curve (linear in log-wealth to linear in
 * log-money-per-emerald). Extrapolates with the nearest segment's slope.
 */
public final class WealthCurve {

    private WealthCurve() {}

    public static double moneyPerEmerald(long wealthBasis, List<WealthCheckpoint> points) {
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException("need at least two checkpoints");
        }
        // A basis below 1 is treated as 1, so its log is 0 rather than undefined.
        double w = Math.max(1d, wealthBasis);
        double lw = Math.log(w);

        int seg;
        int last = points.size() - 1;
        // Checkpoints must be ascending in wealth. Points outside the range use the end segment's
        // slope.
        if (w <= points.get(0).wealth) {
            seg = 0;
        } else if (w >= points.get(last).wealth) {
            seg = last - 1;
        } else {
            for (seg = 0; seg < last - 1 && w > points.get(seg + 1).wealth; seg++) {
                // find containing segment
            }
        }
        WealthCheckpoint a = points.get(seg);
        WealthCheckpoint b = points.get(seg + 1);
        double x0 = Math.log(a.wealth), x1 = Math.log(b.wealth);
        double y0 = Math.log(a.moneyPerEmerald), y1 = Math.log(b.moneyPerEmerald);
        // Adjacent checkpoints need distinct positive wealth and a positive moneyPerEmerald for
        // this to be finite. For example, (1000,10) to (10000,100) has slope 1, so wealth 5000
        // maps to 50.
        double slope = (y1 - y0) / (x1 - x0);
        double y = y0 + slope * (lw - x0);
        double result = Math.exp(y);
        // A non-finite result falls back to the segment's upper checkpoint value.
        return Double.isFinite(result) ? result : b.moneyPerEmerald;
    }
}

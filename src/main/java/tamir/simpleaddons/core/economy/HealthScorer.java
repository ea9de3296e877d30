package tamir.simpleaddons.core.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * Calculates the 0–100 economy health score. Pure: no Minecraft imports.
 *
 * <p>Labels:</p>
 * <pre>
 * 80-100 Healthy Economy
 * 60-79  Fair Economy
 * 40-59  Unhealthy Economy
 * 0-39   Critical Economy
 * </pre>
 *
 * <p>Deductions: money creation/removal pressure up to -30, top-player
 * concentration up to -25, inactive/few players -5/-10, fast growth up to -15,
 * and villager prices far from fair up to -15.</p>
 */
public final class HealthScorer {

    private HealthScorer() {
    }

    /**
     * @param r                    the analyzed economy report
     * @param targetChangePercent  signed villager price change towards fair, or null when unknown
     * @param config               economy thresholds
     */
    public static HealthScore score(EconomyReport r, Double targetChangePercent, AddonConfig config) {
        AddonConfig.Economy eco = config.economy;
        List<String> reasons = new ArrayList<>();
        double score = 100.0;

        // --- 1. Money creation/removal pressure (up to -30) -------------------
        if (r.netFlowPercentPerHour() != null) {
            // Example with threshold 1.0: net 3.0 -> dev 3 -> (3 - 0.5) * 12 = 30, the cap. Net
            // 1.0 -> 6 points.
            double dev = Math.abs(r.netFlowPercentPerHour())
                    / eco.inflationThresholdPercentPerHour; // 1.0 == at threshold
            double penalty = Math.min(30.0, Math.max(0.0, dev - 0.5) * 12.0);
            // Penalties below one point are ignored, so small noise adds no reason line.
            if (penalty >= 1.0) {
                score -= penalty;
                reasons.add(String.format(Locale.ROOT,
                        "Money supply %s %.2f%% per hour",
                        r.netFlowPercentPerHour() >= 0 ? "growing" : "shrinking",
                        Math.abs(r.netFlowPercentPerHour())));
            }
        }

        // --- 2. Wealth concentration among top players (up to -25) ------------
        if (r.topShare() > 0.5 && r.activePlayers() >= 3) {
            double penalty = Math.min(25.0, (r.topShare() - 0.5) * 60.0);
            score -= penalty;
            reasons.add(String.format(Locale.ROOT,
                    "Richest %.0f%% of players own %.0f%% of the money",
                    eco.topSharePercent, r.topShare() * 100));
        }

        // --- 3. Inactive players / too few active players (-10) ---------------
        if (r.activePlayers() < eco.minimumPlayersForUpdate) {
            score -= 10;
            reasons.add("Few active players (" + r.activePlayers() + ")");
        } else if (r.trackedPlayers() > 0
                && r.activePlayers() * 5 < r.trackedPlayers()) { // < 20 % active
            score -= 5;
            reasons.add("Most accounts are inactive");
        }

        // --- 4. Fast wealth growth (up to -15) --------------------------------
        if (r.wealthGrowthPercent24h() != null
                && Math.abs(r.wealthGrowthPercent24h()) > 25) {
            // Growth and shrinkage both count. Example: +45 % -> (45 - 25) * 0.5 = 10 points. The
            // cap of 15 is reached at 55 %.
            score -= Math.min(15.0, (Math.abs(r.wealthGrowthPercent24h()) - 25) * 0.5);
            reasons.add(String.format(Locale.ROOT,
                    "Typical wealth changed %+.0f%% in 24 h", r.wealthGrowthPercent24h()));
        }

        // --- 5. Villager prices way off fair (up to -15) ----------------------
        if (targetChangePercent != null && Math.abs(targetChangePercent) > 20) {
            // Example: 40 % away -> (40 - 20) * 0.25 = 5 points. The cap of 15 is reached at 80 %.
            score -= Math.min(15.0, (Math.abs(targetChangePercent) - 20) * 0.25);
            reasons.add(String.format(Locale.ROOT,
                    "Villager prices are %.0f%% away from fair",
                    Math.abs(targetChangePercent)));
        }

        // Clamped to 0..100 before rounding. The label uses the rounded value.
        int value = (int) Math.round(Math.max(0, Math.min(100, score)));
        return new HealthScore(value, label(value), reasons, targetChangePercent,
                recommendation(targetChangePercent));
    }

    /** Core health label for a 0-100 score. */
    public static String label(int score) {
        // Lower bounds are inclusive: 80 is Healthy, 79 is Fair.
        if (score >= 80) return "Healthy Economy";
        if (score >= 60) return "Fair Economy";
        if (score >= 40) return "Unhealthy Economy";
        return "Critical Economy";
    }

    /**
     * Admin wording for a proposed villager price change: "keep" below 1%,
     * otherwise an approximate range around the change, at least one percent
     * wide and starting at 1% or more.
     */
    public static String recommendation(Double changePercent) {
        if (changePercent == null) {
            return "Collecting data - no recommendation yet.";
        }
        double c = changePercent;
        if (Math.abs(c) < 1.0) {
            return "Keep villager prices as they are.";
        }
        // Example: +5.2 -> low round(3.7) = 4, high round(6.7) = 7 -> "Increase ... 4-7%". -1.2 ->
        // low 1, high 3.
        long low = Math.max(1, Math.round(Math.abs(c) - 1.5));
        long high = Math.max(low + 1, Math.round(Math.abs(c) + 1.5));
        return String.format(Locale.ROOT,
                "%s villager prices approximately %d-%d%%.",
                c > 0 ? "Increase" : "Decrease", low, high);
    }
}

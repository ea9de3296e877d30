package tamir.simpleaddons.core.economy;

import java.util.List;

/**
 * Full result of one economy analysis run. Null flow/growth fields mean
 * "not enough history yet".
 */
public record EconomyReport(
        long atMillis,

        int trackedPlayers,       // excluded players removed
        int activePlayers,        // online, unknown last-seen, or within economy.activePlayerDays
        long totalMoney,          // sum of tracked balances
        long averageBalance,
        long medianBalance,
        long richestBalance,
        String richestName,
        long poorestActiveBalance,
        double topShare,          // 0..1

        long smoothedMedian,      // exponentially smoothed (statisticsSmoothingFactor)
        long smoothedAverage,
        long wealthBasis,         // WealthBasis.compute(...) output
        Long moneyCreatedPerHour, // from cumulative Simple Eco statistics; null = collecting
        Long moneyRemovedPerHour,
        Long moneyCreated24h,
        Long moneyRemoved24h,
        Double netFlowPercentPerHour, // (created - removed) per hour / totalMoney * 100

        Double wealthGrowthPercent24h, // smoothed-median change vs ~24h sample; null = collecting
        boolean growthEstimated,        // baseline younger than ~23h
        EconomyState state,
        HealthScore health,
        List<String> notes
) {
    public EconomyReport {
        // A null list becomes empty. List.copyOf makes the list unmodifiable and throws on null
        // entries.
        notes = notes == null ? List.of() : List.copyOf(notes);
        // A null name is shown as "-", the same placeholder the analyzer uses.
        richestName = richestName == null ? "-" : richestName;
    }

    /** Same report with the health score computed afterwards. */
    public EconomyReport withHealth(HealthScore score) {
        // Records are immutable, so the score is attached by building a copy. A new component must
        // be passed through here as well.
        return new EconomyReport(atMillis, trackedPlayers, activePlayers, totalMoney, averageBalance,
                medianBalance, richestBalance, richestName, poorestActiveBalance, topShare,
                smoothedMedian, smoothedAverage, wealthBasis, moneyCreatedPerHour,
                moneyRemovedPerHour, moneyCreated24h, moneyRemoved24h, netFlowPercentPerHour,
                wealthGrowthPercent24h, growthEstimated, state, score, notes);
    }
}

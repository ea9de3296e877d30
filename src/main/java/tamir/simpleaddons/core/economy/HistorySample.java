package tamir.simpleaddons.core.economy;

/**
 * One retained economy-history point: the values later reports need from that
 * moment. Stored in {@link EconomyHistory}; pure data.
 *
 * @param atMillis          when the sample was taken
 * @param totalMoney        total tracked money at that moment
 * @param smoothedMedian    smoothed median balance, baseline of the growth comparison
 * @param smoothedAverage   smoothed average balance
 * @param cumulativeEarned  summed total earned — flow baseline
 * @param cumulativeSpent   summed total spent — flow baseline
 * @param treasuryIn        treasury money in at that moment
 * @param treasuryOut       treasury money out at that moment
 * @param activePlayers     active-player count at that moment
 * @param moneyPerEmerald   the money-per-emerald ratio in use at that moment
 * @param healthScore       health score at that moment
 */
public record HistorySample(
        long atMillis,
        long totalMoney,
        long smoothedMedian,
        long smoothedAverage,
        long cumulativeEarned,
        long cumulativeSpent,
        long treasuryIn,
        long treasuryOut,
        int activePlayers,
        long moneyPerEmerald,
        int healthScore
) {
}

package tamir.simpleaddons.core.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.pricing.WealthBasis;
import tamir.simpleaddons.core.util.MoneyMath;

/**
 * Turns an {@link EconomySnapshot} into an {@link EconomyReport}: active-player
 * aggregation, smoothed statistics, wealth basis, money flow per hour + last 24 h
 * (cumulative deltas), wealth growth per day, and state classification with
 * hysteresis. The analyzer does NOT store history itself — the caller appends
 * the returned {@link HistorySample} and passes the history back in.
 * Pure: no Minecraft types.
 */
public final class EconomyAnalyzer {

    /** Smoothed median/average carried from one run to the next. */
    public record Smoothed(long median, long average) {
        /**
         * -1 means "no earlier value". analyze() smooths only from values >= 0, so NONE restarts
         * from the current raw figure.
         */
        public static final Smoothed NONE = new Smoothed(-1, -1);
    }

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Minimum age of the baseline sample before per-hour flows are reported.
     */
    public static final long MIN_FLOW_WINDOW_MILLIS = 10 * MINUTE;

    private EconomyAnalyzer() {
    }

    /**
     * Result of one analysis: the report, the freshly smoothed values to carry
     * into the next run, and the history sample to append.
     *
     * @param sampleWithoutRate history point for this run with {@code moneyPerEmerald}
     *                          and {@code healthScore} left at 0
     */
    public record Result(EconomyReport report, Smoothed smoothed, HistorySample sampleWithoutRate) {
    }

    /**
     * @param snapshot      world-gathered facts
     * @param config        economy settings (active window, thresholds, top %, smoothing, include bank)
     * @param excluded      players excluded from the statistics
     * @param previous      previously smoothed median/average ({@link Smoothed#NONE} on first run)
     * @param previousState state from the last report, for hysteresis
     * @param history       recent samples (oldest first), used for the 10-min flow baseline
     *                      and the ~24 h comparison
     */
    public static Result analyze(EconomySnapshot snapshot, AddonConfig config, Set<UUID> excluded,
                                 Smoothed previous, EconomyState previousState, EconomyHistory history) {
        AddonConfig.Economy eco = config.economy;
        long now = snapshot.takenAtMillis();
        // Days converted to milliseconds: 7 days -> 604,800,000 ms.
        long activeWindow = eco.activePlayerDays * DAY;
        boolean includeBank = eco.includeBankBalances;
        List<String> notes = new ArrayList<>();

        // --- aggregate ---------------------------------------------------------
        long total = 0;
        long cumulativeEarned = 0;
        long cumulativeSpent = 0;
        int tracked = 0;
        // Starts below 0 so that a tracked player with 0 wealth still becomes richest. With nobody
        // tracked, the report shows 0 and "-".
        long richest = -1;
        String richestName = "-";
        List<Long> active = new ArrayList<>();
        for (PlayerEconomy p : snapshot.players()) {
            // Null entries, null ids and excluded players are skipped entirely. They count neither
            // as tracked nor in totals or flows.
            if (p == null || p.uuid() == null || (excluded != null && excluded.contains(p.uuid()))) {
                continue;
            }
            tracked++;
            long wealth = p.wealth(includeBank);
            total = MoneyMath.add(total, wealth);
            cumulativeEarned = MoneyMath.add(cumulativeEarned, p.totalEarned());
            cumulativeSpent = MoneyMath.add(cumulativeSpent, p.totalSpent());
            if (wealth > richest) {
                richest = wealth;
                richestName = p.name();
            }
            // An online player or an unknown last-seen (negative) is always active, whatever the
            // window.
            boolean isActive = p.online()
                    || p.lastSeenMillis() < 0
                    || now - p.lastSeenMillis() <= activeWindow;
            if (isActive) {
                active.add(wealth);
            }
        }

        // median() and topShare() both require ascending order.
        active.sort(Long::compare);
        int activeCount = active.size();
        long activeTotal = 0;
        for (long v : active) activeTotal = MoneyMath.add(activeTotal, v);
        // Integer division truncates: balances 10, 10 and 11 give an average of 10.
        long average = activeCount == 0 ? 0 : activeTotal / activeCount;
        long median = median(active);
        long poorest = activeCount == 0 ? 0 : active.get(0);
        double topShare = topShare(active, activeTotal, eco.topSharePercent);

        // --- smoothed statistics & wealth basis -------------------------------
        double f = eco.statisticsSmoothingFactor;
        // On the first run, or when there is no earlier value, the raw figure is used unsmoothed.
        long smMedian = previous != null && previous.median() >= 0
                ? smooth(previous.median(), median, f) : median;
        long smAverage = previous != null && previous.average() >= 0
                ? smooth(previous.average(), average, f) : average;
        long basis = WealthBasis.compute(smMedian, smAverage, topShare, config.pricing);

        // This only adds a note. The basis is still computed and returned.
        if (activeCount < eco.minimumPlayersForUpdate) {
            notes.add("Only " + activeCount + " active player(s); prices hold until "
                    + eco.minimumPlayersForUpdate + " are active.");
        }

        // --- money flow from cumulative Simple Eco statistics ------------------
        Long createdPerHour = null;
        Long removedPerHour = null;
        Double netPercent = null;
        Optional<HistorySample> prev = history == null
                ? Optional.empty()
                : history.atLeastOlderThan(now, MIN_FLOW_WINDOW_MILLIS);
        if (prev.isPresent()) {
            HistorySample s = prev.get();
            long dEarned = cumulativeEarned - s.cumulativeEarned();
            long dSpent = cumulativeSpent - s.cumulativeSpent();
            double hours = (now - s.atMillis()) / (double) HOUR;
            // A negative delta means the lifetime totals dropped since the baseline, for example a
            // player now excluded. Flows then stay null instead of going negative.
            if (dEarned >= 0 && dSpent >= 0 && hours > 0) {
                // Example: 12,000 earned over 0.5 h -> 24,000 per hour.
                createdPerHour = MoneyMath.roundNonNegative(dEarned / hours);
                removedPerHour = MoneyMath.roundNonNegative(dSpent / hours);
                if (total > 0) {
                    // Relative to all tracked money, not only active money. Example: created
                    // 5,000, removed 3,000, total 1,000,000 -> +0.2 % per hour.
                    netPercent = (createdPerHour - removedPerHour) * 100.0 / total;
                }
            } else {
                notes.add("Simple Eco statistics went backwards (reset?); flows restart from this sample.");
            }
        } else {
            notes.add("Collecting data: money flow needs two samples at least 10 minutes apart.");
        }

        // --- last 24 h: money flow + wealth growth ----------------------------
        Long created24 = null;
        Long removed24 = null;
        Double growth = null;
        boolean estimated = false;
        Optional<HistorySample> dayStart = history == null
                ? Optional.empty()
                : history.oldestWithin(now, DAY);
        // The baseline must be at least one hour old. Otherwise all 24 h fields stay null.
        if (dayStart.isPresent() && now - dayStart.get().atMillis() >= HOUR) {
            HistorySample s = dayStart.get();
            long dEarned = cumulativeEarned - s.cumulativeEarned();
            long dSpent = cumulativeSpent - s.cumulativeSpent();
            // Backward deltas leave only the 24 h flows null. Growth is still computed from the
            // medians.
            if (dEarned >= 0 && dSpent >= 0) {
                created24 = dEarned;
                removed24 = dSpent;
            }
            if (s.smoothedMedian() > 0) {
                // Example: smoothed median 1,000 -> 1,200 gives +20 %.
                growth = (smMedian - s.smoothedMedian()) * 100.0 / s.smoothedMedian();
            }
            estimated = now - s.atMillis() < DAY - HOUR; // baseline younger than ~23 h
        }

        // A null netPercent, from no baseline or backward totals, keeps the previous state.
        EconomyState state = classify(netPercent, previousState, eco);

        // moneyPerEmerald and healthScore are left at 0, as documented on Result.
        HistorySample sample = new HistorySample(now, total, smMedian, smAverage,
                cumulativeEarned, cumulativeSpent,
                snapshot.treasuryMoneyIn(), snapshot.treasuryMoneyOut(),
                activeCount, 0L, 0);

        // health starts null. It is attached afterwards through withHealth().
        EconomyReport report = new EconomyReport(
                now, tracked, activeCount, total, average, median, Math.max(0, richest),
                richestName, poorest, topShare, smMedian, smAverage, basis,
                createdPerHour, removedPerHour, created24, removed24,
                netPercent, growth, estimated, state, null, notes);

        return new Result(report,
                new Smoothed(smMedian, smAverage),
                sample);
    }

    /**
     * Classify money-supply pressure with hysteresis: transitions need the
     * threshold crossed (inflation at the configured threshold, severe at twice
     * it, deflation at the deflation threshold); easing back only happens once
     * the pressure falls well below the threshold, so the state does not flap.
     */
    public static EconomyState classify(Double netPercentPerHour, EconomyState previous,
                                        AddonConfig.Economy eco) {
        // Without a flow figure no new state is derived. COLLECTING is returned only when there is
        // no usable previous state.
        if (netPercentPerHour == null) {
            return previous != null && previous != EconomyState.COLLECTING
                    ? previous : EconomyState.COLLECTING;
        }
        double net = netPercentPerHour;
        double up = eco.inflationThresholdPercentPerHour;
        double down = eco.deflationThresholdPercentPerHour;

        EconomyState raw;
        // Checks run in this order, so inflation wins if the thresholds overlap. Example with up
        // 1.0: net 2.0 -> INFLATION, 1.0 -> SLIGHT_INFLATION.
        if (net >= up * 2.0) {
            raw = EconomyState.INFLATION;
        } else if (net >= up) {
            raw = EconomyState.SLIGHT_INFLATION;
        } else if (net <= down) {
            raw = EconomyState.DEFLATION;
        } else {
            raw = EconomyState.STABLE;
        }

        if (previous == null) {
            return raw;
        }
        if (raw == EconomyState.STABLE) {
            // stay elevated until the pressure has essentially gone away
            if (previous.inflating() && net >= up * 0.5) {
                return previous == EconomyState.INFLATION && net >= up * 1.5
                        ? EconomyState.INFLATION : EconomyState.SLIGHT_INFLATION;
            }
            // Example with down -1.0 and previous DEFLATION: net -0.6 stays DEFLATION, net -0.4
            // returns STABLE.
            if (previous == EconomyState.DEFLATION && net <= down * 0.5) {
                return EconomyState.DEFLATION;
            }
        }
        // Example with up 1.0: net 1.7 stays INFLATION, net 1.4 drops to SLIGHT_INFLATION.
        if (raw == EconomyState.SLIGHT_INFLATION && previous == EconomyState.INFLATION
                && net >= up * 1.5) {
            return EconomyState.INFLATION;
        }
        return raw;
    }

    /** Exponential smoothing of money values, rounded to a non-negative long. */
    static long smooth(long previous, long current, double factor) {
        // Example: previous 1,000, current 2,000, factor 0.25 -> 1,250. Factor 1 follows the
        // current value; factor 0 freezes the previous one.
        return MoneyMath.roundNonNegative(previous + (current - (double) previous) * factor);
    }

    /**
     * Median of an already-sorted ascending list, computed as {@code a/2 + b/2 + ...}
     * so even-size averaging never overflows. 0 for an empty list.
     */
    static long median(List<Long> sorted) {
        int n = sorted.size();
        if (n == 0) {
            return 0;
        }
        if (n % 2 == 1) {
            return sorted.get(n / 2);
        }
        // Example: a = 3, b = 5 -> 1 + 2 + (1 + 1) / 2 = 4.
        long a = sorted.get(n / 2 - 1);
        long b = sorted.get(n / 2);
        // a/2 + b/2 + carry handling = floor((a+b)/2) without overflow
        return a / 2 + b / 2 + ((a % 2) + (b % 2)) / 2;
    }

    /**
     * Share of the active wealth owned by the richest {@code percent}% of {@code sortedAscending}.
     * The count is {@code ceil(n * percent / 100)}, never less than 1. Range 0..1.
     */
    static double topShare(List<Long> sortedAscending, long total, double percent) {
        int n = sortedAscending.size();
        if (n == 0 || total <= 0) {
            return 0.0;
        }
        // Example at 10 %: 10 players -> top 1; 11 players -> ceil(1.1) = 2. A percent of 0 still
        // takes 1 player.
        int top = Math.max(1, (int) Math.ceil(n * percent / 100.0));
        long sum = 0;
        for (int i = n - top; i < n; i++) {
            sum = MoneyMath.add(sum, sortedAscending.get(i));
        }
        // The result is capped at 1.0.
        return Math.min(1.0, (double) sum / total);
    }
}

package tamir.simpleaddons.core.service;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import tamir.simpleaddons.core.AddonLog;
import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.economy.EconomyAnalyzer;
import tamir.simpleaddons.core.economy.EconomyHistory;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.economy.EconomySnapshot;
import tamir.simpleaddons.core.economy.EconomyState;
import tamir.simpleaddons.core.economy.HealthScore;
import tamir.simpleaddons.core.economy.HealthScorer;
import tamir.simpleaddons.core.economy.HistorySample;
import tamir.simpleaddons.core.pricing.PriceProtection;
import tamir.simpleaddons.core.pricing.RateEngine;
import tamir.simpleaddons.core.pricing.RateUpdate;
import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.OfferView;
import tamir.simpleaddons.core.trade.TradeLog;
import tamir.simpleaddons.core.trade.TradePricer;
import tamir.simpleaddons.core.trade.TradeRecord;
import tamir.simpleaddons.core.treasury.TreasuryLedger;
import tamir.simpleaddons.core.util.AtomicFiles;
import tamir.simpleaddons.core.util.Json;

/**
 * The living heart of the addon's economic behavior: every analysis window it
 * turns a fresh snapshot into a smoothed, health-scored report and, at most
 * every configured interval, a change to the emerald rate. It also owns the
 * treasury and the trade log, and it keeps them consistent with each other:
 * every payout withdraws, every purchase deposits, and a payout the treasury
 * cannot cover is refused before a trade is recorded.
 *
 * Platform code gives this class the gathered {@link EconomySnapshot}; it gives
 * back a {@link RateUpdate} to apply and persists the result. The service never
 * calls the server itself.
 */
public final class BalancerService {

    /** Everything that came out of one analysis pass. */
    public record AnalysisOutcome(EconomyReport report, RateUpdate update) { }

    /**
     * Fallback keeps logging calls unconditional; a null log never reaches them.
     */
    private final AddonLog log;

    private AddonConfig config = AddonConfig.defaults();

    private long rate;
    private boolean initialized;
    private long lastAppliedAt;
    private long lastAnalysisAt; // 0 = never analysed, so the first check is due at once

    private EconomyAnalyzer.Smoothed smoothed = EconomyAnalyzer.Smoothed.NONE;
    private EconomyState state = EconomyState.COLLECTING;
    private final EconomyHistory history = new EconomyHistory(288);

    private final TradeLog trades = new TradeLog();
    private final TreasuryLedger treasury = new TreasuryLedger();

    private EconomyReport lastReport;
    private RateUpdate lastUpdate;

    private Path dataDir;
    private boolean dirty;

    private final List<Consumer<RateUpdate>> rateListeners = new CopyOnWriteArrayList<>();

    public BalancerService(AddonLog log) {
        this.log = log == null ? AddonLog.NOOP : log;
        // Starts from the default config's base rate; configure() may clamp it later.
        this.rate = config.pricing.baseMoneyPerEmerald;
    }

    // ------------------------------------------------------------------ config

    public synchronized void configure(AddonConfig cfg) {
        this.config = cfg;
        // History capacity follows the config, so a reconfigure can resize the saved window.
        history.setCapacity(cfg.economy.historySamples);
        // Only the exact, case-sensitive string "LIMITED" selects limited mode; any other value,
        // including null, means unlimited.
        treasury.setMode("LIMITED".equals(cfg.treasury.mode) ? TreasuryLedger.Mode.LIMITED : TreasuryLedger.Mode.UNLIMITED);
        // A hand-edited config must never strand the rate outside its own bounds.
        long clamped = PriceProtection.clampToBounds(rate, cfg.pricing);
        if (clamped != rate) {
            log.info("Emerald rate " + rate + " is outside the configured bounds; clamped to " + clamped + ".");
            rate = clamped;
            dirty = true;
        }
    }

    public synchronized AddonConfig config() {
        return config;
    }

    /** Notified on every rate change. */
    public void addRateListener(Consumer<RateUpdate> listener) {
        // The copy-on-write list lets listeners be added from any thread while fire() iterates
        // without holding the lock.
        rateListeners.add(listener);
    }

    // ---------------------------------------------------------------- analysis

    public synchronized boolean analysisDue(long now) {
        if (!config.features.economyAnalysis) return false;
        // The interval is in minutes and 60_000L forces long arithmetic; 5 minutes is 300,000 ms.
        return lastAnalysisAt == 0L
                || now - lastAnalysisAt >= config.economy.analysisIntervalMinutes * 60_000L;
    }

    /**
     * One analysis pass. {@code forceApply} bypasses the update interval for an
     * explicit admin command (the bounds are never bypassed).
     */
    public AnalysisOutcome analyze(EconomySnapshot snapshot, Set<UUID> excluded, boolean forceApply) {
        RateUpdate notify = null;
        AnalysisOutcome outcome;
        synchronized (this) {
            long now = snapshot.takenAtMillis();
            lastAnalysisAt = now;

            EconomyAnalyzer.Result result = EconomyAnalyzer.analyze(snapshot, config, excluded, smoothed, state, history);
            smoothed = result.smoothed();
            state = result.report().state();

            EconomyReport stats = result.report();
            // Below this player count the regular engine may compute an update, but lastAppliedAt
            // does not advance and health ignores the target.
            boolean enough = stats.activePlayers() >= config.economy.minimumPlayersForUpdate;

            RateUpdate update;
            // The very first reliable reading is allowed to set an initial fair
            // price: the base rate is a fabricated guess, not a fair price the
            // economy has earned, so the change-cap must not anchor to it. After
            // this, the normal bounded/velocity-limited engine takes over.
            if (!initialized && config.features.villagerBalancing && stats.activePlayers() >= 1) {
                long target = RateEngine.targetRate(stats, config);
                // Percent change from the old rate, e.g. 100 to 120 gives 20.0; a zero rate
                // reports 0.0 instead of dividing by zero.
                double change = rate == 0 ? 0.0 : (target - rate) * 100.0 / rate;
                update = new RateUpdate(rate, target, target, change, target != rate,
                        "Initial fair price from the current economy.", now);
                // The initial price ignores the player minimum, the update interval and the
                // automatic-changes switch, and it runs only once.
                initialized = true;
                // The next regular change must wait a full interval after the initial price.
                lastAppliedAt = now;
            } else {
                update = RateEngine.next(rate, stats, config, lastAppliedAt, now, forceApply);
                // The interval counts as passed if there was never an applied change or an admin
                // forced it.
                boolean intervalPassed = forceApply || lastAppliedAt == 0L
                        || now - lastAppliedAt >= config.pricing.priceUpdateIntervalMinutes * 60_000L;
                if (intervalPassed && enough && config.features.villagerBalancing
                        && (config.features.automaticPriceChanges || forceApply)) {
                    lastAppliedAt = now; // even "no change needed" consumes the interval
                }
            }

            // The target change only counts towards health while the balancer
            // has enough players and is allowed to act on the rate.
            Double targetChange = enough && config.features.villagerBalancing
                    ? Double.valueOf(update.targetChangePercent()) : null;
            HealthScore health = HealthScorer.score(stats, targetChange, config);
            EconomyReport report = stats.withHealth(health);

            if (update.changed()) {
                log.info("Emerald rate " + update.previous() + " -> " + update.applied()
                        + " (target " + update.target() + "). " + update.reason());
                this.rate = update.applied();
                notify = update;
            }

            HistorySample raw = result.sampleWithoutRate();
            // The sample is rebuilt so it records the rate after any change, plus this pass's
            // health score.
            history.add(new HistorySample(raw.atMillis(), raw.totalMoney(), raw.smoothedMedian(),
                    raw.smoothedAverage(), raw.cumulativeEarned(), raw.cumulativeSpent(),
                    raw.treasuryIn(), raw.treasuryOut(), raw.activePlayers(), rate, health.score()));

            this.lastReport = report;
            this.lastUpdate = update;
            dirty = true;

            outcome = new AnalysisOutcome(report, update);
        }
        // Notify outside our lock to avoid lock-order problems with listeners.
        if (notify != null) fire(notify);
        return outcome;
    }

    // ------------------------------------------------------------ manual rate

    /** Sets the rate by hand on behalf of {@code actor}. */
    public RateUpdate setRateManually(long requested, String actor, long now) {
        RateUpdate update;
        synchronized (this) {
            update = RateEngine.manual(rate, requested, config, actor, now);
            this.rate = update.applied();
            this.initialized = true;
            this.lastAppliedAt = now;
            this.lastUpdate = update;
            dirty = true;
            log.info("Emerald rate set to " + rate + ". " + update.reason());
        }
        // Fires even when the applied rate equals the previous one, and always outside the lock.
        fire(update);
        return update;
    }

    private void fire(RateUpdate update) {
        for (Consumer<RateUpdate> l : rateListeners) {
            try {
                l.accept(update);
            } catch (RuntimeException e) {
                log.error("Rate listener failed", e);
            }
        }
    }

    // ------------------------------------------------------------------ quotes

    public synchronized long rate() {
        return rate;
    }

    public synchronized EconomyState state() {
        return state;
    }

    public synchronized MoneyOffer quote(OfferView offer, long now) {
        double pop = 1.0;
        if (config.pricing.popularityAdjustment && offer.result() != null) {
            // Popularity needs the offer's result item; without one the factor stays 1.0.
            pop = trades.popularityFactor(offer.result().itemId(), now, config.pricing.maxPopularityAdjustment);
        }
        return TradePricer.price(offer, rate, config, state, pop);
    }

    /** Can the treasury pay {@code payout} right now (pre-trade preview check)? */
    public synchronized boolean canPay(long payout) {
        return treasury.canPay(payout);
    }

    // -------------------------------------------------------- trades & treasury

    /** A player bought from a villager; the money goes into the treasury. */
    public synchronized void recordBuy(TradeRecord record) {
        trades.add(record);
        treasury.deposit(record.money(), "villager_buy", record.itemId(), record.count(), record.atMillis());
        dirty = true;
    }

    /**
     * A player sold to a villager (money out of the treasury). Returns {@code false}
     * without recording anything if the treasury cannot pay — the caller must not
     * complete the trade in that case.
     */
    public synchronized boolean recordSell(TradeRecord record, String soldItemId, int soldCount) {
        // Withdraw first so a refused payout leaves the trade log unchanged.
        if (!treasury.withdraw(record.money(), "villager_sell", soldItemId, soldCount, record.atMillis())) {
            return false;
        }
        trades.add(record);
        dirty = true;
        return true;
    }

    /** Deposits money into the treasury outside of a villager trade. */
    public synchronized void deposit(long amount, String reason, long now) {
        treasury.deposit(amount, reason, null, 0, now);
        dirty = true;
    }

    // --------------------------------------------------------------- read side

    public synchronized Optional<EconomyReport> lastReport() {
        return Optional.ofNullable(lastReport);
    }

    public synchronized Optional<RateUpdate> lastUpdate() {
        return Optional.ofNullable(lastUpdate);
    }

    public synchronized List<HistorySample> history() {
        return history.all();
    }

    public TradeLog trades() {
        return trades;
    }

    public TreasuryLedger treasury() {
        return treasury;
    }

    public synchronized long nextPriceUpdateAt() {
        // 0 means no change has been applied yet. For example, lastAppliedAt 1,000,000 with a
        // 10-minute interval gives 1,600,000.
        return lastAppliedAt == 0L ? 0L : lastAppliedAt + config.pricing.priceUpdateIntervalMinutes * 60_000L;
    }

    // --------------------------------------------------------------- persistence

    /** The whole balancer state in one file, so rate + smoothing + history restore together. */
    static final class Data {
        long rate;
        boolean initialized;
        long lastAppliedAt;
        long lastAnalysisAt;
        long smoothedMedian = -1L;
        long smoothedAverage = -1L;
        String state = "COLLECTING";
        List<HistorySample> history = new ArrayList<>();
    }

    public synchronized void load(Path dir, long now) {
        this.dataDir = dir;
        // The fallback rate and the bounds come from whatever config is set at this moment.
        AtomicFiles.read(dir.resolve("balancer.json")).ifPresent(text -> {
            try {
                Data d = Json.GSON.fromJson(text, Data.class);
                // An empty file parses to null and leaves the in-memory state as it was.
                if (d == null) return;
                // A saved rate of 0 means corruption, not intent; fall back to base.
                this.rate = d.rate > 0L ? d.rate : config.pricing.baseMoneyPerEmerald;
                this.initialized = d.initialized;
                // A negative saved time is treated like 0, meaning never applied.
                this.lastAppliedAt = Math.max(0L, d.lastAppliedAt);
                // The saved analysis time is ignored, so a fresh analysis is due
                // right after a restart.
                this.lastAnalysisAt = 0L;
                // The field defaults of -1 survive for keys that are missing from older files.
                this.smoothed = new EconomyAnalyzer.Smoothed(d.smoothedMedian, d.smoothedAverage);
                try {
                    // valueOf throws for an unknown or null name; both fall back to COLLECTING.
                    this.state = EconomyState.valueOf(d.state);
                } catch (IllegalArgumentException | NullPointerException e) {
                    this.state = EconomyState.COLLECTING;
                }
                history.replaceAll(d.history);
            } catch (JsonParseException | IllegalStateException e) {
                AtomicFiles.quarantine(dir.resolve("balancer.json"), now);
                log.warn("balancer.json was unreadable (" + e.getMessage() + "); starting with a fresh price history.");
            }
        });
        // The saved rate must also satisfy the bounds the server configures now.
        long clamped = PriceProtection.clampToBounds(rate, config.pricing);
        if (clamped != rate) {
            log.info("Loaded emerald rate " + rate + " is outside the configured bounds; clamped to " + clamped + ".");
            rate = clamped;
        }

        AtomicFiles.read(dir.resolve("treasury.json")).ifPresent(text -> {
            try {
                treasury.load(Json.GSON.fromJson(text, TreasuryLedger.Data.class));
            } catch (JsonParseException | IllegalStateException e) {
                AtomicFiles.quarantine(dir.resolve("treasury.json"), now);
                log.warn("treasury.json was unreadable (" + e.getMessage() + "); a copy was kept next to it.");
            }
        });
        AtomicFiles.read(dir.resolve("trades.json")).ifPresent(text -> {
            try {
                List<TradeRecord> loaded = Json.GSON.fromJson(text, TRADES);
                trades.replaceAll(loaded);
            } catch (JsonParseException | IllegalStateException e) {
                AtomicFiles.quarantine(dir.resolve("trades.json"), now);
                log.warn("trades.json was unreadable; the trade log starts empty.");
            }
        });

        // A brand-new server gets its starting treasury exactly once.
        if (treasury.money() == 0L && treasury.totalIn() == 0L && treasury.totalOut() == 0L && config.treasury.startingMoney > 0L) {
            // Checking totalIn as well keeps a treasury that was spent down to zero from being
            // refilled.
            treasury.adjust(config.treasury.startingMoney, "starting_money", now);
        }
    }

    /**
     * A TypeToken keeps the element type that a plain List.class would lose.
     */
    private static final Type TRADES =
            new TypeToken<List<TradeRecord>>() { }.getType();

    public void saveIfDirty() {
        Path dir;
        String balancerJson;
        String treasuryJson;
        String tradesJson;
        synchronized (this) {
            // The treasury flag is consumed on every call and merged with our own dirty flag, so
            // one save covers both.
            boolean treasuryDirty = treasury.consumeDirty();
            if (!dirty && !treasuryDirty) return;
            if (dataDir == null) return;
            dir = dataDir;
            Data d = new Data();
            d.rate = rate;
            d.initialized = initialized;
            d.lastAppliedAt = lastAppliedAt;
            d.lastAnalysisAt = lastAnalysisAt;
            d.smoothedMedian = smoothed.median();
            d.smoothedAverage = smoothed.average();
            d.state = state.name();
            d.history = history.all();
            // All three files are serialised under the lock as one consistent snapshot; the disk
            // writes happen outside it.
            balancerJson = Json.GSON.toJson(d);
            treasuryJson = Json.GSON.toJson(treasury.toData());
            tradesJson = Json.GSON.toJson(trades.all(), TRADES);
            dirty = false;
        }
        // Non-short-circuit & makes every file get a write attempt even if an earlier one fails.
        boolean ok = AtomicFiles.write(dir.resolve("balancer.json"), balancerJson)
                & AtomicFiles.write(dir.resolve("treasury.json"), treasuryJson)
                & AtomicFiles.write(dir.resolve("trades.json"), tradesJson);
        if (!ok) {
            // Re-marking dirty makes the next call retry all three files, including the treasury,
            // whose flag was already consumed.
            synchronized (this) { dirty = true; }
            log.warn("Could not save Simple Eco Addons economy state to " + dir + "; will retry.");
        }
    }
}

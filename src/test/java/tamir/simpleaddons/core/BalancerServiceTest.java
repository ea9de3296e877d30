/*
 * Tests BalancerService on the core alone. Analysis sets the emerald rate and then moves it, and
 * thin data gives no recommendation. Villager offers are quoted as buy, sell or barter. A limited
 * treasury refuses payouts it cannot cover and keeps its balance across a reload from disk. Each
 * test builds a fresh service and configures it from the defaults or a changed copy before use.
 */
package tamir.simpleaddons.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.economy.EconomySnapshot;
import tamir.simpleaddons.core.economy.EconomyState;
import tamir.simpleaddons.core.economy.PlayerEconomy;
import tamir.simpleaddons.core.pricing.RateEngine;
import tamir.simpleaddons.core.pricing.RateUpdate;
import tamir.simpleaddons.core.service.BalancerService;
import tamir.simpleaddons.core.trade.MoneyOffer;
import tamir.simpleaddons.core.trade.OfferView;
import tamir.simpleaddons.core.trade.TradeRecord;

class BalancerServiceTest {
    @TempDir Path dir;

    /**
     * Builds a snapshot at time now with the given number of players, each holding the same
     * balance under a random id; the snapshot's last two values are zero.
     */
    private static EconomySnapshot snapshot(long now, long balance, int players) {
        List<PlayerEconomy> list = new ArrayList<>();
        for (int i = 0; i < players; i++) {
            list.add(new PlayerEconomy(UUID.randomUUID(), "p" + i, balance, 0, now, 0, 0, true));
        }
        return new EconomySnapshot(now, list, 0, 0);
    }

    @Test
    void analysisSetsAFairPriceThenMovesWithinTheStepBounds() {
        BalancerService b = new BalancerService(null);
        b.configure(AddonConfig.defaults());
        long now = 1_000_000L;
        // A new service is due for analysis at once; after the first pass it is no longer due at
        // now + 1.
        assertTrue(b.analysisDue(now));

        BalancerService.AnalysisOutcome first = b.analyze(snapshot(now, 25_000, 4), Set.of(), false);
        long fair = b.rate();
        assertNotEquals(100L, fair, "the first reading replaces the guessed base rate");
        assertEquals(first.update().target(), fair);
        assertNotNull(first.report().health());
        assertEquals(EconomyState.COLLECTING, b.state());
        assertFalse(b.analysisDue(now + 1));

        // Everyone got much richer: a forced pass moves at most maxIncreasePercentPerUpdate (5 %).
        BalancerService.AnalysisOutcome next = b.analyze(snapshot(now + 60_000, 8_000_000, 4), Set.of(), true);
        // The fair target jumps past twice the old rate, yet the applied rate moves only by the
        // step cap.
        assertTrue(next.update().target() > fair * 2);
        assertTrue(next.update().changed());
        // With a delta of 1, a fair rate of 200 would have to land at 210, give or take rounding.
        assertEquals(Math.round(fair * 1.05), b.rate(), 1.0);
        assertNotNull(next.report().health().targetChangePercent());
        assertTrue(next.report().health().recommendation().startsWith("Increase"));
    }

    @Test
    void aReportWithoutAStateStillMovesTheRate() {
        EconomyReport r = new EconomyReport(1L, 4, 4, 32_000_000, 8_000_000, 8_000_000, 8_000_000, "p0", 8_000_000,
                0.25, 8_000_000, 8_000_000, 8_000_000, null, null, null, null, null, null, false, null, null, null);
        // Starts from a rate of 100 with a report whose trailing optional parts are null, which
        // the test name calls a report without a state.
        RateUpdate u = RateEngine.next(100L, r, AddonConfig.defaults(), 0L, 1L, true);
        assertTrue(u.changed());
        assertEquals("Rate moved toward the fair price.", u.reason());
    }

    @Test
    void thinDataGivesNoRecommendation() {
        BalancerService b = new BalancerService(null);
        AddonConfig c = AddonConfig.defaults();
        // Villager balancing off together with a single player leaves the rate at the base of 100
        // and the health score without a target change.
        c.features.villagerBalancing = false;
        b.configure(c);
        BalancerService.AnalysisOutcome o = b.analyze(snapshot(5L, 1000, 1), Set.of(), true);
        assertNull(o.report().health().targetChangePercent());
        assertEquals(100L, b.rate());
    }

    @Test
    void quotesBuySellAndBarterOffers() {
        BalancerService b = new BalancerService(null);
        b.configure(AddonConfig.defaults());
        OfferView.Stack emeralds = new OfferView.Stack("minecraft:emerald", 8, 8, null);
        OfferView.Stack bread = new OfferView.Stack("minecraft:bread", 6, 6, null);
        OfferView.Stack wheat = new OfferView.Stack("minecraft:wheat", 20, 20, null);

        // An emerald cost for bread is a BUY: 8 emeralds at 100 each plus 5 % gives 840.
        MoneyOffer buy = b.quote(new OfferView(0, emeralds, null, bread, 0, 12, 1), 0L);
        assertEquals(MoneyOffer.Kind.BUY, buy.kind());
        assertEquals("Normal", buy.category());
        assertEquals(Math.round(8 * 100 * 1.05), buy.money());

        // Wheat for 2 emeralds is a SELL paid at the plain rate, 2 × 100 = 200, with the wheat
        // kept as the item cost.
        MoneyOffer sell = b.quote(new OfferView(1, wheat, null, new OfferView.Stack("minecraft:emerald", 2, 2, null), 0, 16, 2), 0L);
        assertEquals(MoneyOffer.Kind.SELL, sell.kind());
        assertEquals(200L, sell.money());
        assertEquals(List.of(wheat), sell.itemCosts());

        // No emerald on either side makes a BARTER with no money; its fifth and sixth arguments
        // are both 12, unlike the 0 of 12 above, and it reports out of stock.
        MoneyOffer barter = b.quote(new OfferView(2, wheat, null, bread, 12, 12, 1), 0L);
        assertEquals(MoneyOffer.Kind.BARTER, barter.kind());
        assertEquals(0L, barter.money());
        assertTrue(barter.outOfStock());
    }

    @Test
    void limitedTreasuryRefusesWhatItCannotPayAndIsNotRefilledAfterARestart() {
        // A LIMITED treasury starting at 500, loaded from the temp directory before any trade.
        AddonConfig c = AddonConfig.defaults();
        c.treasury.mode = "LIMITED";
        c.treasury.startingMoney = 500;
        BalancerService b = new BalancerService(null);
        b.configure(c);
        b.load(dir, 1L);
        assertEquals(500L, b.treasury().money());

        UUID p = UUID.randomUUID();
        TradeRecord tooMuch = new TradeRecord(2L, p, "p", "minecraft:emerald", 6, MoneyOffer.Kind.SELL, 600, 100, "-", "farmer", 1);
        // 600 is more than the 500 held, so the sell is refused and no trade is recorded.
        assertFalse(b.canPay(600));
        assertFalse(b.recordSell(tooMuch, "minecraft:wheat", 20));
        assertTrue(b.trades().all().isEmpty());

        TradeRecord all = new TradeRecord(3L, p, "p", "minecraft:emerald", 5, MoneyOffer.Kind.SELL, 500, 100, "-", "farmer", 1);
        // Exactly 500 is paid, which empties the treasury; saveIfDirty writes the state that the
        // reload below reads.
        assertTrue(b.recordSell(all, "minecraft:wheat", 20));
        assertEquals(0L, b.treasury().money());
        b.saveIfDirty();

        // A second service loaded from the same directory keeps the 0 balance rather than the
        // starting 500, along with the one trade and the 20 wheat taken in.
        BalancerService restarted = new BalancerService(null);
        restarted.configure(c);
        restarted.load(dir, 4L);
        assertEquals(0L, restarted.treasury().money());
        assertEquals(1, restarted.trades().all().size());
        assertEquals(20L, restarted.treasury().stockOf("minecraft:wheat"));
    }
}

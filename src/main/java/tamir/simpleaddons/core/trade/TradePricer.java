/*
 * Turns a villager offer into a money offer. price first separates emerald costs from item costs
 * and then picks one of three outcomes. Emerald costs make a BUY, priced from the rate, a category
 * band, popularity and any item override. An emerald result makes a SELL, paid at the rate times a
 * sell factor that inflation can lower. Anything else becomes a BARTER with zero money.
 */
package tamir.simpleaddons.core.trade;

import java.util.ArrayList;
import java.util.List;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.config.CategoryBand;
import tamir.simpleaddons.core.config.ItemOverride;
import tamir.simpleaddons.core.economy.EconomyState;
import tamir.simpleaddons.core.util.MoneyMath;

public final class TradePricer {
    private TradePricer() {}

    public static CategoryBand categoryFor(int baseEmeralds, List<CategoryBand> bands) {
        // The base count is forced into 1..64 before the band search. If no band contains it the
        // last band is used, and an empty list throws IndexOutOfBoundsException.
        int n = Math.max(1, Math.min(64, baseEmeralds));
        for (CategoryBand b : bands) {
            if (b.contains(n)) return b;
        }
        return bands.get(bands.size() - 1);
    }

    public static double effectiveSellFactor(AddonConfig config, EconomyState state) {
        // Example: a sellFactor of 0.8 with a maxSellReduction of 0.25 gives 0.6 under INFLATION
        // and 0.7 under SLIGHT_INFLATION, while other states keep 0.8.
        double f = config.pricing.sellFactor;
        if (config.features.inflationProtection && state != null) {
            if (state == EconomyState.INFLATION) f *= (1.0 - config.pricing.maxSellReduction);
            else if (state == EconomyState.SLIGHT_INFLATION) f *= (1.0 - config.pricing.maxSellReduction / 2.0);
        }
        return MoneyMath.clamp(f, 0.0, 1.0);
    }

    public static MoneyOffer price(OfferView offer, long rate, AddonConfig config, EconomyState state, double popularityFactor) {
        int baseEmeralds = 0;
        int effectiveEmeralds = 0;
        List<OfferView.Stack> itemCosts = new ArrayList<>();
        for (OfferView.Stack cost : new OfferView.Stack[]{offer.costA(), offer.costB()}) {
            if (cost == null || cost.isEmpty()) continue;
            if (cost.isEmerald()) {
                // Each emerald stack adds at least 1 to the base count, so a band is still chosen
                // when the base count is zero.
                baseEmeralds += Math.max(1, cost.baseCount());
                effectiveEmeralds += cost.effectiveCount();
            } else {
                itemCosts.add(cost);
            }
        }

        OfferView.Stack result = offer.result();
        // BUY is tested first, so an offer that both costs and yields emeralds is priced as a
        // purchase.
        if (effectiveEmeralds > 0) {
            CategoryBand band = categoryFor(baseEmeralds, config.pricing.categories);
            double pop = MoneyMath.clamp(popularityFactor, 0.5, 1.5);
            // Example: 3 effective emeralds at rate 100, in a band with multiplier 1.2 and
            // popularity 1.0, give 360 before the band limits.
            double raw = effectiveEmeralds * (double) rate * band.multiplier * pop;
            long price = Math.max(1L, MoneyMath.roundNonNegative(raw));
            if (band.minPrice > 0) price = Math.max(price, band.minPrice);
            if (band.maxPrice > 0) price = Math.min(price, band.maxPrice);

            ItemOverride o = result == null ? null : config.pricing.itemOverrides.get(result.itemId());
            if (o != null) {
                // A frozen override with a positive base price replaces the computed price, but
                // the override's own min and max still apply after it.
                if (o.frozen && o.basePrice > 0) price = o.basePrice;
                if (o.minPrice > 0) price = Math.max(price, o.minPrice);
                if (o.maxPrice > 0) price = Math.min(price, o.maxPrice);
            }
            return new MoneyOffer(offer, MoneyOffer.Kind.BUY, Math.max(1L, price), itemCosts, baseEmeralds, effectiveEmeralds,
                    band.name, rate, band.multiplier * pop);
        }

        if (result != null && result.isEmerald()) {
            int paid = result.effectiveCount();
            double factor = effectiveSellFactor(config, state);
            long payout = Math.max(1L, MoneyMath.roundNonNegative(paid * (double) rate * factor));
            // The payout never exceeds paid times rate. Example: 5 emeralds at rate 100 with
            // factor 0.8 pay 400, which is under the cap of 500.
            payout = Math.min(payout, Math.max(1L, paid * rate));
            return new MoneyOffer(offer, MoneyOffer.Kind.SELL, payout, itemCosts, paid, paid, "-", rate, factor);
        }

        return new MoneyOffer(offer, MoneyOffer.Kind.BARTER, 0L, itemCosts, 0, 0, "-", rate, 1.0);
    }
}

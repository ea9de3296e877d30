/*
 * Carries one villager offer after money pricing, with null item costs and category replaced by an
 * empty list and "-".
 */
package tamir.simpleaddons.core.trade;

import java.util.List;

public record MoneyOffer(
        OfferView source,
        Kind kind,
        long money,
        List<OfferView.Stack> itemCosts,
        int baseEmeralds,
        int effectiveEmeralds,
        String category,
        long rateUsed,
        double multiplier
) {
    public enum Kind { BUY, SELL, BARTER }

    /**
     * List.copyOf makes an immutable copy, so later changes to the caller's list do not show here,
     * and it rejects null elements.
     */
    public MoneyOffer {
        itemCosts = itemCosts == null ? List.of() : List.copyOf(itemCosts);
        category = category == null ? "-" : category;
    }

    public boolean outOfStock() { return source.outOfStock(); }
}

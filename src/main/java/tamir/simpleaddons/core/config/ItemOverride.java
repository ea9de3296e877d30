package tamir.simpleaddons.core.config;

/**
 * Manual pricing override for one item. All three price fields use -1 for
 * "not set".
 */
public final class ItemOverride {

    public long minPrice = -1;
    public long maxPrice = -1;
    public long basePrice = -1;

    /** Marks the item's prices as frozen. */
    public boolean frozen = false;

    /**
     * Defaults: every price -1 (not set) and not frozen. An override that sets only some prices
     * leaves the rest at -1.
     */
    public ItemOverride() {
    }

    public ItemOverride(long minPrice, long maxPrice, long basePrice, boolean frozen) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.basePrice = basePrice;
        this.frozen = frozen;
    }
}

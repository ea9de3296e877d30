package tamir.simpleaddons.core.config;

/**
 * One price band of the category ladder: it covers trades whose emerald count
 * falls in [minEmeralds, maxEmeralds] and carries the band's multiplier.
 *
 * <p>minPrice/maxPrice are optional explicit prices for the band; -1 means
 * "not set", the default.</p>
 */
public final class CategoryBand {

    public String name = "Normal";

    public int minEmeralds = 1;
    public int maxEmeralds = 64;

    public double multiplier = 1.0;

    /** Explicit lowest price for this band; -1 = not set. */
    public long minPrice = -1;
    /** Explicit highest price for this band; -1 = not set. */
    public long maxPrice = -1;

    /**
     * Keeps the field defaults: name "Normal", 1..64 emeralds, multiplier 1.0, and both explicit
     * prices unset (-1).
     */
    public CategoryBand() {
    }

    public CategoryBand(String name, int minEmeralds, int maxEmeralds, double multiplier) {
        this.name = name;
        this.minEmeralds = minEmeralds;
        this.maxEmeralds = maxEmeralds;
        this.multiplier = multiplier;
    }

    /** True when this band covers {@code emeralds}. */
    public boolean contains(int emeralds) {
        // Both bounds are inclusive, so bands 1..64 and 64..128 would both contain 64. A band with
        // min > max contains nothing.
        return emeralds >= minEmeralds && emeralds <= maxEmeralds;
    }
}

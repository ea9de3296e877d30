package tamir.simpleaddons.core.economy;

/** Money-supply pressure states. */
public enum EconomyState {
    /** Not enough samples yet. */
    COLLECTING("Collecting data"),
    DEFLATION("Deflation"),
    STABLE("Stable growth"),
    SLIGHT_INFLATION("Slight Inflation"),
    INFLATION("Inflation");

    private final String label;

    EconomyState(String label) {
        this.label = label;
    }

    /** Human label for reports. */
    public String label() {
        return label;
    }

    /** True for the inflation states. */
    public boolean inflating() {
        // classify() uses this to keep either inflation level raised while the pressure eases.
        return this == SLIGHT_INFLATION || this == INFLATION;
    }
}

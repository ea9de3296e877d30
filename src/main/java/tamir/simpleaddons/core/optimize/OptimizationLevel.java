package tamir.simpleaddons.core.optimize;

/**
 * The five optimization levels (level 0 = Disabled). Levels 1-3 are an escalating
 * stack of optimizations; Emergency adds temporary protections while TPS is
 * critically low.
 */
public enum OptimizationLevel {
    /**
     * Declaration order must match number(), because of() indexes values() and LevelPolicy
     * compares ordinals.
     */
    NORMAL(0, "Level 0 - Disabled", "No modifications."),
    LIGHT(1, "Level 1 - Light", "Small invisible optimizations: item merging, idle-hopper backoff."),
    BALANCED(2, "Level 2 - Balanced", "Adds far-mob AI throttling and automatic Smart Cleanup (if enabled)."),
    PERFORMANCE(3, "Level 3 - Performance", "Stronger AI throttling, simulation distance step-down, redstone throttle (if enabled)."),
    EMERGENCY(4, "Emergency Mode", "Temporary protections while TPS is critically low; view distance step-down.");

    private final int number;
    private final String title;
    private final String description;

    OptimizationLevel(int number, String title, String description) {
        this.number = number;
        this.title = title;
        this.description = description;
    }

    public int number() {
        return number;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public static OptimizationLevel of(int number) {
        OptimizationLevel[] all = values();
        // Out-of-range numbers are clamped: -3 gives NORMAL and 9 gives EMERGENCY.
        return all[Math.max(0, Math.min(all.length - 1, number))];
    }

    /** Whether this level is at or above {@code level}; a level of 0 or less never applies. */
    public boolean atLeast(int level) {
        // A configured level of 0 therefore turns a feature off. BALANCED.atLeast(2) is true and
        // atLeast(3) is false.
        return number >= level && level > 0;
    }
}

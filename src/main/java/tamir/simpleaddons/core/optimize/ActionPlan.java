package tamir.simpleaddons.core.optimize;

import java.util.Set;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * The concrete set of optimizations to apply right now, derived from the active
 * {@link OptimizationLevel}. Each field is both an action flag and the value that
 * is currently in force.
 */
public record ActionPlan(
        OptimizationLevel level,
        /** Merge item entities. */
        boolean mergeItems,
        double mergeRadius,
        /** Throttle mob AI. */
        boolean throttleAi,
        /** Run throttled mob AI only every N ticks (>= 1). */
        int aiRunEvery,
        double aiProtectionRadius,
        Set<String> aiExcludedTypes,
        /** Back off idle hoppers. */
        boolean hopperBackoff,
        int hopperIdleFailures,
        int hopperBackoffTicks,
        /** Throttle redstone hotspots. */
        boolean redstoneThrottle,
        int redstoneHotspotPerSecond,
        /** Distance reduction steps (0 = untouched). */
        int simulationDistanceSteps,
        int viewDistanceSteps,
        /** Smart Cleanup runs automatically. */
        boolean autoCleanup
) {
    /**
     * Null excluded types become an empty immutable set. aiRunEvery is clamped to at least 1 so
     * skipAi never takes a modulus of zero.
     */
    public ActionPlan {
        aiExcludedTypes = aiExcludedTypes == null ? Set.of() : Set.copyOf(aiExcludedTypes);
        aiRunEvery = Math.max(1, aiRunEvery);
    }

    /** The plan used at level 0 - and whenever the feature is off. */
    public static final ActionPlan VANILLA = new ActionPlan(
            OptimizationLevel.NORMAL, false, 0, false, 1, 0, Set.of(),
            false, 0, 8, false, Integer.MAX_VALUE, 0, 0, false);

    public static ActionPlan forLevel(OptimizationLevel level, AddonConfig config) {
        // When the feature is off or the level is NORMAL, the shared VANILLA plan is returned and
        // module settings are ignored.
        if (level == null || level == OptimizationLevel.NORMAL
                || !config.features.serverOptimization) {
            return VANILLA;
        }
        AddonConfig.Optimizer o = config.optimizer;
        int n = level.number();
        boolean entity = o.moduleEnabled("entity");
        boolean mergeItems = entity && level.atLeast(o.entity.mergeItemsAtLevel);
        boolean throttleAi = entity && level.atLeast(o.entity.throttleAiAtLevel);
        // Throttled AI runs every 4th tick from level 3 upward and every 2nd tick below that.
        // Without throttling it runs every tick.
        int runEvery = !throttleAi ? 1 : (n >= 3 ? 4 : 2);
        boolean hopper = o.moduleEnabled("hopper") && level.atLeast(o.hopper.backoffAtLevel);
        boolean redstone = o.moduleEnabled("redstone") && o.redstone.throttleEnabled
                && level.atLeast(o.redstone.throttleAtLevel);
        // One step at the configured level plus one per level above it. With the setting at 3,
        // EMERGENCY (4) gives 2 steps and BALANCED gives 0. A setting of 0 turns reduction off.
        int simSteps = o.moduleEnabled("chunk") && o.chunk.reduceSimulationDistanceAtLevel > 0
                ? Math.max(0, n - o.chunk.reduceSimulationDistanceAtLevel + 1) : 0;
        int viewSteps = o.moduleEnabled("network") && o.network.reduceViewDistanceAtLevel > 0
                ? Math.max(0, n - o.network.reduceViewDistanceAtLevel + 1) : 0;
        boolean autoCleanup = o.cleanup.enabled && level.atLeast(o.cleanup.autoAtLevel);
        return new ActionPlan(level, mergeItems, o.entity.itemMergeRadius, throttleAi, runEvery,
                o.entity.aiProtectionRadius, Set.copyOf(o.entity.aiExcludedTypes),
                hopper, o.hopper.idleFailuresBeforeBackoff, o.hopper.backoffCooldownTicks,
                redstone, o.redstone.hotspotUpdatesPerSecond,
                simSteps, viewSteps, autoCleanup);
    }

    /**
     * Whether a mob's AI should be skipped on this tick. Pure decision: the caller
     * supplies the entity's id and the current server tick.
     */
    public boolean skipAi(int entityId, long tick) {
        if (!throttleAi || aiRunEvery <= 1) return false;
        // Adding the entity id spreads mobs across ticks. With aiRunEvery 4, entity 5 runs on
        // ticks 3, 7, 11 and so on. floorMod keeps negative sums in range.
        return Math.floorMod(tick + entityId, (long) aiRunEvery) != 0;
    }
}

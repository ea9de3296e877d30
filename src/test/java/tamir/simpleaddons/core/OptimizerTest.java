/*
 * Tests the optimizer's pure policies. LevelPolicy steps between levels from TPS readings over
 * time, and ActionPlan follows from a level and the module switches. CleanupPolicy decides whether
 * items and arrows are kept or removed, and ChunkReport warns about crowded chunks.
 */
package tamir.simpleaddons.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.core.optimize.ChunkReport;
import tamir.simpleaddons.core.optimize.ChunkStat;
import tamir.simpleaddons.core.optimize.CleanupPolicy;
import tamir.simpleaddons.core.optimize.CleanupPolicy.Decision;
import tamir.simpleaddons.core.optimize.LevelPolicy;
import tamir.simpleaddons.core.optimize.OptimizationLevel;

class OptimizerTest {

    @Test
    void levelEscalatesAfterConfirmationAndRecoversOneStepAtATime() {
        AddonConfig c = AddonConfig.defaults();
        LevelPolicy p = new LevelPolicy();
        // 11 TPS at 0 and at 9 999 keeps NORMAL; only at 10 000, once the low reading has lasted
        // that long, does the level rise, and it goes straight from NORMAL to PERFORMANCE.
        assertEquals(OptimizationLevel.NORMAL, p.update(11.0, 0, c));
        assertEquals(OptimizationLevel.NORMAL, p.update(11.0, 9_999, c));
        assertEquals(OptimizationLevel.PERFORMANCE, p.update(11.0, 10_000, c));
        // 12.5 TPS is inside PERFORMANCE's margin (12 + 1): no recovery.
        assertEquals(OptimizationLevel.PERFORMANCE, p.update(12.5, 20_000, c));
        // 20 TPS from 30 000 holds PERFORMANCE at first; by 150 000 the level falls one step, to
        // BALANCED, not back to NORMAL.
        assertEquals(OptimizationLevel.PERFORMANCE, p.update(20.0, 30_000, c));
        assertEquals(OptimizationLevel.BALANCED, p.update(20.0, 150_000, c));

        c.optimizer.mode = "MANUAL";
        c.optimizer.manualLevel = 4;
        // MANUAL mode with manualLevel 4 gives EMERGENCY despite a healthy 20 TPS.
        assertEquals(OptimizationLevel.EMERGENCY, p.update(20.0, 150_001, c));
        c.features.serverOptimization = false;
        // With server optimization off the level is NORMAL even at 5 TPS, and the manual setting
        // no longer applies.
        assertEquals(OptimizationLevel.NORMAL, p.update(5.0, 150_002, c));
    }

    @Test
    void actionPlanFollowsLevelAndModules() {
        AddonConfig c = AddonConfig.defaults();
        // NORMAL maps to the shared VANILLA plan itself.
        assertSame(ActionPlan.VANILLA, ActionPlan.forLevel(OptimizationLevel.NORMAL, c));
        ActionPlan light = ActionPlan.forLevel(OptimizationLevel.LIGHT, c);
        assertTrue(light.mergeItems() && light.hopperBackoff());
        assertFalse(light.throttleAi());
        ActionPlan emergency = ActionPlan.forLevel(OptimizationLevel.EMERGENCY, c);
        assertTrue(emergency.throttleAi());
        // EMERGENCY also lowers simulation distance by 2 steps and view distance by 1.
        assertEquals(2, emergency.simulationDistanceSteps());
        assertEquals(1, emergency.viewDistanceSteps());
        assertFalse(emergency.redstoneThrottle(), "redstone throttling is opt-in");
        // Every 4th tick runs; the entity id spreads mobs over ticks.
        assertFalse(emergency.skipAi(5, 3));
        assertTrue(emergency.skipAi(5, 4));

        // Turning the entity module off removes AI throttling even at EMERGENCY.
        c.optimizer.modules.put("entity", false);
        assertFalse(ActionPlan.forLevel(OptimizationLevel.EMERGENCY, c).throttleAi());
    }

    @Test
    void cleanupKeepsWhatMattersAndRemovesOldLoot() {
        AddonConfig.Cleanup cfg = AddonConfig.defaults().optimizer.cleanup;
        Set<String> keep = Set.copyOf(cfg.keepItems);
        // Distances are passed squared: far stands for 100 and 24 * 24 below for 24.
        double far = 100 * 100;
        // Dirt with 4000 in the second field, far from players, is removed. With 100 it is kept as
        // recent, and at a distance of 24 it is kept near a player. True in the third field marks
        // it important, and elytra is kept by the keepItems list.
        assertEquals(Decision.REMOVE, CleanupPolicy.decide(new CleanupPolicy.ItemCandidate("minecraft:dirt", 4000, false, false, far), cfg, keep));
        assertEquals(Decision.KEEP_RECENT, CleanupPolicy.decide(new CleanupPolicy.ItemCandidate("minecraft:dirt", 100, false, false, far), cfg, keep));
        assertEquals(Decision.KEEP_NEAR_PLAYER, CleanupPolicy.decide(new CleanupPolicy.ItemCandidate("minecraft:dirt", 4000, false, false, 24 * 24), cfg, keep));
        assertEquals(Decision.KEEP_IMPORTANT, CleanupPolicy.decide(new CleanupPolicy.ItemCandidate("minecraft:dirt", 4000, true, false, far), cfg, keep));
        assertEquals(Decision.KEEP_WHITELISTED, CleanupPolicy.decide(new CleanupPolicy.ItemCandidate("minecraft:elytra", 4000, false, false, far), cfg, keep));

        // For arrows, true with 1200 is removed and false with 0 is kept as recent. True in the
        // fourth field makes one important, and a trident is kept as special.
        assertEquals(Decision.REMOVE, CleanupPolicy.decide(new CleanupPolicy.ArrowCandidate("minecraft:arrow", true, 1200, false, far), cfg));
        assertEquals(Decision.KEEP_RECENT, CleanupPolicy.decide(new CleanupPolicy.ArrowCandidate("minecraft:arrow", false, 0, false, far), cfg));
        assertEquals(Decision.KEEP_IMPORTANT, CleanupPolicy.decide(new CleanupPolicy.ArrowCandidate("minecraft:arrow", true, 1200, true, far), cfg));
        assertEquals(Decision.KEEP_SPECIAL, CleanupPolicy.decide(new CleanupPolicy.ArrowCandidate("minecraft:trident", true, 1200, false, far), cfg));
    }

    @Test
    void chunkReportNamesCrowdedChunks() {
        AddonConfig c = AddonConfig.defaults();
        ChunkStat crowded = new ChunkStat("minecraft:overworld", 42, -13, 300, 10, 200, 90, 70, 20_000, false, true, false, 0, "");
        ChunkStat idle = new ChunkStat("minecraft:the_nether", 0, 0, 100, 0, 0, 0, 0, 0, false, false, false, 0, "");
        // Two chunks are loaded, one is counted as potentially unnecessary, and only the crowded
        // one is entity-heavy.
        ChunkReport r = ChunkReport.analyze(List.of(crowded, idle), c, 5L);
        assertEquals(2, r.loadedChunks());
        assertEquals(1, r.potentiallyUnnecessary());
        assertEquals(List.of(crowded), r.entityHeavy());
        assertEquals(4, r.warnings().size());
        // The 75% share is 300 of the 400 entities across both chunks, taken from the fourth
        // ChunkStat values 300 and 100.
        assertEquals("Chunk 42, -13 (overworld) contains 300 entities (about 75% of all loaded entities - estimated share of entity load).",
                r.warnings().get(0));
    }
}

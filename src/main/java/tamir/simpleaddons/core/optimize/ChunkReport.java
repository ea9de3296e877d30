/*
 * Turns a snapshot of ChunkStat rows into one report: totals summed over every chunk, a count of
 * chunks with no reason to stay loaded, and four top-ten lists, each picked by a config threshold.
 * The canonical constructor copies the lists, analyze fills them from the snapshot and writes a
 * warning for each listed chunk, and empty gives a zeroed report.
 */
package tamir.simpleaddons.core.optimize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * A chunk-heatmap scan: the aggregated numbers plus human-readable findings like
 * "Chunk 42, -13 (overworld) contains 5,200 entities (about 43% of all loaded entities ...)."
 */
public record ChunkReport(
        long atMillis,
        int loadedChunks,
        int potentiallyUnnecessary,
        int totalEntities,
        int totalItems,
        int totalHoppers,
        List<ChunkStat> entityHeavy,
        List<ChunkStat> hopperHeavy,
        List<ChunkStat> redstoneHot,
        List<ChunkStat> animalFarms,
        /** Generated findings. */
        List<String> warnings
) {
    /**
     * List.copyOf throws on a null list or a null element, so callers must pass non-null lists;
     * the stored lists are unmodifiable.
     */
    public ChunkReport {
        entityHeavy = List.copyOf(entityHeavy);
        hopperHeavy = List.copyOf(hopperHeavy);
        redstoneHot = List.copyOf(redstoneHot);
        animalFarms = List.copyOf(animalFarms);
        warnings = List.copyOf(warnings);
    }

    public static ChunkReport empty(long now) {
        return new ChunkReport(now, 0, 0, 0, 0, 0, List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /** Build a report from a chunk snapshot. */
    public static ChunkReport analyze(List<ChunkStat> chunks, AddonConfig config, long now) {
        AddonConfig.Optimizer o = config.optimizer;
        int totalEntities = 0, totalItems = 0, totalHoppers = 0, unnecessary = 0;
        for (ChunkStat c : chunks) {
            totalEntities += c.entities();
            totalItems += c.items();
            totalHoppers += c.hoppers();
            // A chunk counts as potentially unnecessary only when no real player is nearby, it is
            // not forced and it is not a keeper chunk.
            if (!c.realPlayerNearby() && !c.forced() && !c.keeperChunk()) {
                unnecessary++;
            }
        }
        // Clamped to 1 so the share below never divides by zero when the snapshot is empty or
        // holds no entities.
        int entitiesAll = Math.max(1, totalEntities);
        // Each list keeps only chunks at or above its threshold, sorted highest first and capped
        // at ten entries.
        List<ChunkStat> heavy = chunks.stream()
                .filter(c -> c.entities() >= o.entity.heavyChunkEntityThreshold)
                .sorted(Comparator.comparingInt(ChunkStat::entities).reversed())
                .limit(10).toList();
        List<ChunkStat> hoppers = chunks.stream()
                .filter(c -> c.hoppers() >= o.hopper.heavyChunkHopperThreshold)
                .sorted(Comparator.comparingInt(ChunkStat::hoppers).reversed())
                .limit(10).toList();
        List<ChunkStat> redstone = chunks.stream()
                .filter(c -> c.redstoneUpdatesPerSecond() >= o.redstone.hotspotUpdatesPerSecond)
                .sorted(Comparator.comparingInt(ChunkStat::redstoneUpdatesPerSecond).reversed())
                .limit(10).toList();
        List<ChunkStat> farms = chunks.stream()
                .filter(c -> c.animals() >= o.entity.animalFarmThreshold)
                .sorted(Comparator.comparingInt(ChunkStat::animals).reversed())
                .limit(10).toList();

        List<String> warnings = new ArrayList<>();
        // Entity-heavy chunks come first.
        for (ChunkStat c : heavy) {
            // The share is against all loaded entities: 5200 of 12000 gives 43.3, which %.0f
            // prints as 43%, and Locale.ROOT groups 5200 as "5,200".
            warnings.add(String.format(Locale.ROOT,
                    "%s contains %,d entities (about %.0f%% of all loaded entities - estimated share of entity load).",
                    c.where(), c.entities(), 100.0 * c.entities() / entitiesAll));
        }
        for (ChunkStat c : farms) {
            warnings.add(String.format(Locale.ROOT,
                    "%s looks like a large animal farm (%,d animals).", c.where(), c.animals()));
        }
        for (ChunkStat c : hoppers) {
            warnings.add(String.format(Locale.ROOT,
                    "%s is hopper-heavy (%,d hoppers).", c.where(), c.hoppers()));
        }
        for (ChunkStat c : redstone) {
            warnings.add(String.format(Locale.ROOT,
                    "%s is a redstone hotspot (%,d block updates/s measured).", c.where(), c.redstoneUpdatesPerSecond()));
        }
        // loadedChunks is the size of the whole snapshot, not of any list.
        return new ChunkReport(now, chunks.size(), unnecessary, totalEntities, totalItems, totalHoppers,
                heavy, hoppers, redstone, farms, warnings);
    }
}

package tamir.simpleaddons.core.optimize;

/**
 * One periodic performance measurement.
 */
public record PerformanceSample(
        long atMillis,
        double tps,
        double mspt,
        long usedMemoryMb,
        long maxMemoryMb,
        double cpuLoad,
        int realPlayers,
        int entities,
        int loadedChunks,
        int droppedItems,
        int hoppers,
        int level,
        double addonMsPerTick) {}

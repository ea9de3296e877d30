package tamir.simpleaddons.core.optimize;

/**
 * One row of the chunk heatmap. {@code redstoneUpdatesPerSecond} is a measured
 * approximation.
 */
public record ChunkStat(
        String dimension,
        int x,
        int z,
        int entities,
        int items,
        int mobs,
        int animals,
        int hoppers,
        int redstoneUpdatesPerSecond,
        boolean forced,
        boolean realPlayerNearby,
        boolean keeperChunk,
        long inhabitedTicks,
        String tickets
) {
    /** A short human label, e.g. "Chunk 42, -13 (overworld)". */
    public String where() {
        // A null dimension shows as "?". "minecraft:the_nether" becomes "the_nether".
        String dim = dimension == null ? "?" : dimension.replace("minecraft:", "");
        return "Chunk " + x + ", " + z + " (" + dim + ")";
    }
}

// Stand-in for Minecraft's LevelChunk: a chunk's block entities and how long players stayed near it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final ChunkPos pos;
    /**
     * Keeps insertion order, unlike Minecraft's hash map, whose block-entity order is unspecified.
     */
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private long inhabitedTime;

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void incrementInhabitedTime(long ticks) {
        inhabitedTime += ticks;
    }
}

// Stand-in for Minecraft's ServerChunkCache.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }

    /** Updates where the player holds chunks. */
    public void move(ServerPlayer player) {
        chunkMap.move(player);
    }

    public int getLoadedChunksCount() {
        return chunkMap.size();
    }
}

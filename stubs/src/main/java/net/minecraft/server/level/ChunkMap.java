// Stand-in for Minecraft's ChunkMap: keeps the chunks within view distance of its players (and forced ones) loaded.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();
    private final Map<ServerPlayer, ChunkPos> tracked = new LinkedHashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players that hold no chunks; none here. */
    private boolean skipPlayer(ServerPlayer player) {
        // Always false in this stub, so spectators hold chunks too; the real map skips spectators
        // while the spectatorsGenerateChunks game rule is off.
        return false;
    }

    void move(ServerPlayer player) {
        if (player.isRemoved()) tracked.remove(player); else tracked.put(player, player.chunkPosition());
    }

    void removePlayer(ServerPlayer player) {
        tracked.remove(player);
    }

    /** Loads what players and forced chunks need and unloads the rest. */
    void tick(int viewDistance) {
        Set<Long> need = new HashSet<>(level.getForceLoadedChunks());
        for (Map.Entry<ServerPlayer, ChunkPos> e : tracked.entrySet()) {
            if (skipPlayer(e.getKey())) continue;
            ChunkPos c = e.getValue();
            for (int x = c.x() - viewDistance; x <= c.x() + viewDistance; x++) {
                for (int z = c.z() - viewDistance; z <= c.z() + viewDistance; z++) need.add(ChunkPos.pack(x, z));
            }
        }
        loaded.keySet().retainAll(need);
        for (long k : need) {
            if (!loaded.containsKey(k)) {
                ChunkPos c = ChunkPos.unpack(k);
                loaded.put(k, level.getChunk(c.x(), c.z()));
            }
        }
    }

    boolean isLoaded(long key) {
        return loaded.containsKey(key);
    }

    Map<ServerPlayer, ChunkPos> trackedPlayers() {
        return tracked;
    }

    int size() {
        return loaded.size();
    }

    public void forEachReadyToSendChunk(Consumer<LevelChunk> action) {
        loaded.values().forEach(action);
    }
}

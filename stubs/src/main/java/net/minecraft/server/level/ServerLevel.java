// Stand-in for Minecraft's ServerLevel: ticks the entities and hoppers of chunks within simulation distance of a player.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final LongSet forced = new LongOpenHashSet();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public LongSet getForceLoadedChunks() {
        return forced;
    }

    public void setChunkForced(int x, int z, boolean force) {
        // Returns nothing in this stub; the real method returns whether the forced set changed.
        if (force) forced.add(ChunkPos.pack(x, z)); else forced.remove(ChunkPos.pack(x, z));
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        players.add(player);
        entities.add(player);
        chunkSource.move(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (entity instanceof ServerPlayer p) {
            players.remove(p);
            chunkSource.chunkMap.removePlayer(p);
        }
    }

    /** Whether a chunk is loaded and within simulation distance of a player, or forced. */
    private boolean isTicking(long key, int simulationDistance) {
        if (!chunkSource.chunkMap.isLoaded(key)) return false;
        if (forced.contains(key)) return true;
        ChunkPos c = ChunkPos.unpack(key);
        for (ChunkPos p : chunkSource.chunkMap.trackedPlayers().values()) {
            if (Math.abs(p.x() - c.x()) <= simulationDistance && Math.abs(p.z() - c.z()) <= simulationDistance) return true;
        }
        return false;
    }

    /**
     * Only adds inhabited time, pushes hoppers and ticks entities; the real level also runs time,
     * weather, scheduled block and fluid ticks, random ticks and all other block entities.
     */
    public void tick() {
        int sim = server.getPlayerList().getSimulationDistance();
        chunkSource.chunkMap.tick(server.getPlayerList().getViewDistance());
        List<LevelChunk> ticking = new ArrayList<>();
        chunkSource.chunkMap.forEachReadyToSendChunk(c -> {
            if (isTicking(c.getPos().pack(), sim)) ticking.add(c);
        });
        for (LevelChunk c : ticking) {
            c.incrementInhabitedTime(1);
            for (BlockEntity be : new ArrayList<>(c.getBlockEntities().values())) {
                if (be instanceof HopperBlockEntity h) HopperBlockEntity.pushItemsTick(this, h.getBlockPos(), h.getBlockState(), h);
            }
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved() && isTicking(e.chunkPosition().pack(), sim)) e.tick();
        }
    }
}

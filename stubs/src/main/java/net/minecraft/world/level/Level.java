// Stand-in for Minecraft's Level: a flat world (ground at y 64) holding entities and chunks with block entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    /** The first free block above the flat ground. */
    public static final int GROUND_Y = 64;

    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /**
     * Always false in this stub; Minecraft reports whether the level runs on a client.
     */
    public boolean isClientSide() {
        return false;
    }

    public abstract MinecraftServer getServer();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public abstract List<? extends Player> players();

    /** Nobody hears sounds on a server without clients. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return GROUND_Y;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** Tells the blocks around {@code pos} that it changed; no block in the flat stand-in world reacts. */
    public void updateNeighborsAt(BlockPos pos) {
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(new ChunkPos(x, z)));
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntities().get(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntities().put(pos, be);
    }
}

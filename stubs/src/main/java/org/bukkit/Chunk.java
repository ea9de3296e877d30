// Stand-in for the Paper API (org.bukkit.Chunk): a 16x16 column with its tile entities and plugin tickets.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final List<Block> tileEntities = new ArrayList<>();
    private final Set<Plugin> tickets = new LinkedHashSet<>();
    private boolean loaded = true;
    private boolean forceLoaded;
    private long inhabitedTime;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public static long getChunkKey(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    /**
     * This returns the chunk's own loaded flag, while on a real server entities can load
     * separately from the chunk.
     */
    public boolean isEntitiesLoaded() { return loaded; }
    public boolean isForceLoaded() { return forceLoaded; }
    public long getInhabitedTime() { return inhabitedTime; }
    public void addInhabitedTime(long ticks) { inhabitedTime += ticks; }
    public Collection<Plugin> getPluginChunkTickets() { return tickets; }

    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getChunk() == this) out.add(e);
        }
        return out.toArray(Entity[]::new);
    }

    /** Places a tile entity (hopper, chest) in this chunk. */
    public void addTileEntity(Block b) { tileEntities.add(b); }

    /**
     * useSnapshot is ignored and the stored blocks come back as they are, where Paper returns
     * block states.
     */
    public List<Block> getTileEntities(Predicate<? super Block> filter, boolean useSnapshot) {
        return tileEntities.stream().filter(filter).toList();
    }
}

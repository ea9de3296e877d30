// Stand-in for the Paper API (org.bukkit.World): an in-memory world of chunks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import net.minecraft.server.level.ServerLevel;

public class World {
    private final String name;
    private final NamespacedKey key;
    /**
     * A new random id is made for each world object, while a real world keeps its id across
     * restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private int simulationDistance = 10;
    private int viewDistance = 10;
    private ServerLevel handle;

    public World(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    /** The server's level behind this world, as on a real server (set by the host). */
    public ServerLevel getHandle() { return handle; }
    public void setHandle(ServerLevel level) { handle = level; }

    public String getName() { return name; }
    public NamespacedKey getKey() { return key; }
    public UUID getUID() { return uid; }
    public int getSimulationDistance() { return simulationDistance; }
    public void setSimulationDistance(int d) { simulationDistance = d; }
    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int d) { viewDistance = d; }

    /** The chunk at these chunk coordinates, loaded if it was not. */
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(Chunk.getChunkKey(x, z), k -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public int getChunkCount() { return getLoadedChunks().length; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() { return getEntitiesByClass(Player.class); }

    public <T> List<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.getLocation().getChunk().isLoaded()) out.add(type.cast(e));
        }
        return out;
    }

    /** Puts an entity into this world (host side); its chunk loads. */
    public <T extends Entity> T addEntity(T e) {
        entities.add(e);
        e.getLocation().getChunk();
        return e;
    }

    /** Called by Entity.remove. */
    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> init) {
        try {
            // This needs a public constructor that takes only a Location, so a type such as
            // AbstractVillager, whose constructor also takes an EntityType, fails here with
            // IllegalArgumentException. Unlike Paper, no spawn event is fired.
            T e = type.getConstructor(Location.class).newInstance(at.clone());
            if (init != null) init.accept(e);
            return addEntity(e);
        } catch (ReflectiveOperationException x) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), x);
        }
    }

    public Item dropItem(Location at, ItemStack stack) {
        return spawn(at, Item.class, i -> i.setItemStack(stack));
    }
}

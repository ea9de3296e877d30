// Stand-in for the Paper API (org.bukkit.entity.Entity): an entity of the in-memory world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final EntityType type;
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    protected UUID uuid = UUID.randomUUID();
    private Location location;
    private boolean valid = true;
    private int ticksLived;
    private Component customName;
    private Entity vehicle;
    private boolean invulnerable;
    private boolean gravity = true;
    private boolean silent;

    public Entity(Location at, EntityType type) {
        this.location = at;
        this.type = type;
    }

    /** The server-side object behind this entity: on this stand-in the entity itself. */
    public Object getHandle() { return this; }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }

    public void remove() {
        if (!valid) return;
        valid = false;
        getWorld().removeEntity(this);
        Bukkit.getServer().getPluginManager().callEvent(new EntityRemoveFromWorldEvent(this));
    }

    /**
     * This always returns true here, while a real server returns false for an entity that carries
     * passengers.
     */
    public boolean teleport(Location to) {
        if (to.getWorld() != getWorld()) {
            getWorld().removeEntity(this);
            location = to.clone();
            getWorld().addEntity(this);
        } else {
            location = to.clone();
            location.getChunk();
        }
        return true;
    }

    public int getTicksLived() { return ticksLived; }
    public void setTicksLived(int t) { ticksLived = t; }
    /** One server tick passed for this entity. */
    public void tick() { ticksLived++; }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    public Set<String> getScoreboardTags() { return tags; }
    /**
     * There is no cap here, while the game refuses a new tag (returning false) once an entity has
     * 1024.
     */
    public boolean addScoreboardTag(String t) { return tags.add(t); }
    public boolean removeScoreboardTag(String t) { return tags.remove(t); }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            // Only positions are compared, while Paper tests each entity's bounding box grown by
            // x, y and z, so it also counts entities whose box reaches into that range.
            if (e != this && Math.abs(e.location.getX() - location.getX()) <= x
                    && Math.abs(e.location.getY() - location.getY()) <= y
                    && Math.abs(e.location.getZ() - location.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean b) { gravity = b; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }

    public void playEffect(EntityEffect effect) {
        // seen by nobody on this server
    }
}

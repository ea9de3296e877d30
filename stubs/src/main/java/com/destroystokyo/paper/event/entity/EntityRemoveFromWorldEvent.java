// Stand-in for the Paper API (com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent).
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Extends Event directly, where Paper's extends EntityEvent.
 */
public class EntityRemoveFromWorldEvent extends Event {
    private final Entity entity;

    public EntityRemoveFromWorldEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}

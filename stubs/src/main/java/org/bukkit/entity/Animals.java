// Stand-in for the Paper API (org.bukkit.entity.Animals).
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends Mob {
    public Animals(Location at) {
        super(at, EntityType.COW);
    }
}

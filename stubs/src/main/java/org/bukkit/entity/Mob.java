// Stand-in for the Paper API (org.bukkit.entity.Mob): a mob with a target and an AI switch.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean aware = true;

    public Mob(Location at) {
        this(at, EntityType.ZOMBIE);
    }

    public Mob(Location at, EntityType type) {
        super(at, type);
    }

    public LivingEntity getTarget() { return target; }
    public boolean isAware() { return aware; }
    public void setAware(boolean a) { aware = a; }
}

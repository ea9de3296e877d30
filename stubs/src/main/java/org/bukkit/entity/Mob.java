// Stand-in for the Paper API (org.bukkit.entity.Mob): a mob with a target and an AI switch.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean aware = true;
    private long aiSteps;

    public Mob(Location at) {
        this(at, EntityType.ZOMBIE);
    }

    public Mob(Location at, EntityType type) {
        super(at, type);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }
    public boolean isAware() { return aware; }
    public void setAware(boolean a) { aware = a; }
    /** AI steps run so far: only an aware mob thinks. */
    public long aiSteps() { return aiSteps; }

    @Override
    public void tick() {
        super.tick();
        if (aware) aiSteps++;
    }
}

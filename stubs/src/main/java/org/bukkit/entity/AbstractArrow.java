// Stand-in for the Paper API (org.bukkit.entity.AbstractArrow): an arrow, stuck in a block once it landed.
package org.bukkit.entity;

import org.bukkit.Location;

public class AbstractArrow extends Entity {
    private int inBlockTicks = -1;

    public AbstractArrow(Location at) {
        super(at, EntityType.ARROW);
    }

    public boolean isInBlock() { return inBlockTicks >= 0; }
    public void setInBlock(boolean b) { inBlockTicks = b ? Math.max(0, inBlockTicks) : -1; }
    /** Ticks spent stuck in a block. */
    public int getLifetimeTicks() { return Math.max(0, inBlockTicks); }

    @Override
    public void tick() {
        super.tick();
        if (inBlockTicks >= 0) inBlockTicks++;
    }
}

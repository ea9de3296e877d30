// Stand-in for Minecraft's AbstractArrow: falls until it sticks in the ground, then counts its time there.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class AbstractArrow extends Entity {
    private boolean inGround;
    private int inGroundTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected boolean isInGround() {
        return inGround;
    }

    @Override
    public void tick() {
        tickCount++;
        if (inGround) {
            inGroundTime++;
            return;
        }
        // Unlike Minecraft's arrow, this has no velocity or hits: it sinks half a block a tick.
        int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
        setPos(getX(), Math.max(ground, getY() - 0.5), getZ());
        inGround = getY() <= ground;
    }
}

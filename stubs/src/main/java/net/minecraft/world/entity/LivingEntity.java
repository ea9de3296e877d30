// Stand-in for Minecraft's LivingEntity: health, baby and sleeping state.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private boolean baby;
    private boolean sleeping;
    protected int noActionTime;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    /**
     * Fixed at 20 here; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0f;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    /** Ticks the AI has run. */
    public int getNoActionTime() {
        return noActionTime;
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    /**
     * Empty here; Minecraft's aiStep handles movement and travel.
     */
    protected void aiStep() {
    }
}

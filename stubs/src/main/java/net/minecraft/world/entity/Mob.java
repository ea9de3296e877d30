// Stand-in for Minecraft's Mob: a living entity whose tick runs serverAiStep unless it has no AI.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void aiStep() {
        if (!noAi) serverAiStep();
    }

    /** Goals, targets and navigation; here it only counts that the AI ran. */
    protected void serverAiStep() {
        noActionTime++;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** No mob picks a target in the stand-in world. */
    public LivingEntity getTarget() {
        return null;
    }

    /** Leads are not used in the stand-in world. */
    public boolean isLeashed() {
        return false;
    }
}

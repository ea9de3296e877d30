// Stand-in for Minecraft's Mob: a living entity whose tick runs serverAiStep unless it has no AI.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private LivingEntity target;
    private Entity leashHolder;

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
        if (target != null && !target.isAlive()) target = null;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public void setLeashedTo(Entity holder) {
        leashHolder = holder;
    }
}

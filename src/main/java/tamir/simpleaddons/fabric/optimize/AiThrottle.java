package tamir.simpleaddons.fabric.optimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;

import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.fabric.KeeperFlag;

/**
 * Decides, for MobAiMixin, whether a mob's AI step is skipped on this tick. Protected mobs are
 * never skipped: named, riding or ridden, with a target, leashed, villagers and traders, the
 * plan's excluded types, and mobs near a real (non-Keeper) player.
 */
public final class AiThrottle {

    /** Type ids by type, so the hot path does not build a string per mob and tick. */
    private static final Map<EntityType<?>, String> TYPE_IDS = new ConcurrentHashMap<>();

    private AiThrottle() {}

    public static boolean shouldSkip(Mob mob, ActionPlan plan, long tick) {
        // The cheap checks first: most calls end here, when throttling is off or it is this mob's tick.
        if (!plan.throttleAi() || !plan.skipAi(mob.getId(), tick)) return false;
        return !isProtected(mob, plan);
    }

    private static boolean isProtected(Mob mob, ActionPlan plan) {
        if (mob.hasCustomName() || mob.isPassenger() || mob.isVehicle() || mob.getTarget() != null
                || mob.isLeashed() || mob instanceof AbstractVillager) {
            return true;
        }
        String type = TYPE_IDS.computeIfAbsent(mob.getType(), t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString());
        if (plan.aiExcludedTypes().contains(type)) return true;
        double r2 = plan.aiProtectionRadius() * plan.aiProtectionRadius();
        for (Player p : mob.level().players()) {
            if (!KeeperFlag.is(p.getUUID()) && p.distanceToSqr(mob) <= r2) return true;
        }
        return false;
    }
}

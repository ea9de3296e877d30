package tamir.simpleaddons.fabric.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tamir.simpleaddons.fabric.optimize.AiThrottle;
import tamir.simpleaddons.fabric.optimize.FabricOptimizer;

/**
 * Throttles mob AI. Cancelling {@code serverAiStep} at HEAD skips goal selector, target selector,
 * sensing, brain tick, and navigation; the entity itself still ticks. Which mobs are skipped is
 * decided by {@code AiThrottle.shouldSkip}.
 */
@Mixin(Mob.class)
public abstract class MobAiMixin {
    @Inject(method = "serverAiStep()V", at = @At("HEAD"), cancellable = true)
    private void simpleaddons$throttleAi(CallbackInfo ci) {
        // The plan and tick are read fresh on every AI step. When shouldSkip is false, vanilla AI
        // runs untouched.
        if (AiThrottle.shouldSkip((Mob) (Object) this, FabricOptimizer.PLAN, FabricOptimizer.TICK)) {
            ci.cancel();
        }
    }
}

package tamir.simpleaddons.fabric.mixin;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.fabric.optimize.FabricOptimizer;
import tamir.simpleaddons.fabric.optimize.HopperBackoffAccess;

/**
 * Short, reversible hopper backoff: after enough consecutive failed transfer attempts by an
 * enabled, empty hopper, its cooldown is set to the plan's backoff length. Any successful move, or
 * a hopper that is disabled or not empty, resets the failure count.
 * <p>
 * When backoff is turned off in the plan, a hopper that was backed off has its cooldown clamped
 * back to 8 ticks.
 */
@Mixin(HopperBlockEntity.class)
public abstract class HopperBlockEntityMixin implements HopperBackoffAccess {
    @Shadow
    private int cooldownTime;

    @Shadow
    private void setCooldown(int ticks) {
        // Mixin replaces this body with the real method, so the throw never runs.
        throw new AssertionError("shadowed");
    }

    /**
     * Count of consecutive failed attempts for this hopper. Any move, a disabled hopper or a
     * non-empty hopper sets it back to 0.
     */
    @Unique
    private int simpleaddons$idleFailures;

    /**
     * Marks cooldowns set by backoff, so only those are clamped when backoff is switched off.
     */
    @Unique
    private boolean simpleaddons$backedOff;

    @Inject(method = "tryMoveItems(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/HopperBlockEntity;Ljava/util/function/BooleanSupplier;)Z",
            at = @At("RETURN"))
    private static void simpleaddons$afterTryMove(Level level, BlockPos pos, BlockState state,
                                                  HopperBlockEntity blockEntity, BooleanSupplier allowNewCooldown,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // Backoff state is kept only on the server. A null return value counts as no move.
        if (level.isClientSide()) {
            return;
        }
        ((HopperBackoffAccess) blockEntity).simpleaddons$afterMove(
                Boolean.TRUE.equals(cir.getReturnValue()), state);
    }

    @Override
    public void simpleaddons$afterMove(boolean moved, BlockState state) {
        ActionPlan plan = FabricOptimizer.PLAN;
        if (!plan.hopperBackoff()) {
            if (this.simpleaddons$backedOff) {
                this.simpleaddons$backedOff = false;
                this.simpleaddons$idleFailures = 0;
                // This only shortens the cooldown. A cooldown at 8 or below is left alone, so
                // switching backoff off never lengthens a wait.
                if (this.cooldownTime > 8) {
                    this.setCooldown(8);
                }
            }
            return;
        }
        // A state without the ENABLED property counts as enabled.
        boolean enabled = !state.hasProperty(HopperBlock.ENABLED) || state.getValue(HopperBlock.ENABLED);
        if (!moved && enabled && ((HopperBlockEntity) (Object) this).isEmpty()) {
            // Pre-increment: with hopperIdleFailures at 3, the third failure in a row applies
            // backoff. The count is not reset there, so each later failure applies it again and
            // adds to HOPPER_BACKOFFS.
            if (++this.simpleaddons$idleFailures >= plan.hopperIdleFailures()) {
                this.setCooldown(plan.hopperBackoffTicks());
                this.simpleaddons$backedOff = true;
                FabricOptimizer.HOPPER_BACKOFFS++;
            }
        } else {
            this.simpleaddons$idleFailures = 0;
            this.simpleaddons$backedOff = false;
        }
    }
}

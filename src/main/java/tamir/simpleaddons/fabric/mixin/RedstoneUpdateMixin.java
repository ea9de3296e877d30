package tamir.simpleaddons.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tamir.simpleaddons.fabric.optimize.RedstoneCounter;

/** Hands every block update to {@link RedstoneCounter}, which counts it per chunk and may drop it. */
@Mixin(Level.class)
public abstract class RedstoneUpdateMixin {
    @Inject(method = "updateNeighborsAt(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void simpleaddons$countUpdate(BlockPos pos, CallbackInfo ci) {
        if (RedstoneCounter.enabled && RedstoneCounter.countAndShouldSkip((Level) (Object) this, pos)) ci.cancel();
    }
}

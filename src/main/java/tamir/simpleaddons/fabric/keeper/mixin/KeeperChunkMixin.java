/*
 * Hooks ChunkMap's skipPlayer check so that it answers true for the Keeper while KeeperFlag
 * reports chunk loading for him as off.
 */
package tamir.simpleaddons.fabric.keeper.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tamir.simpleaddons.fabric.KeeperFlag;

/** With "Load chunks around him" off, the Keeper holds no chunks loaded. */
@Mixin(ChunkMap.class)
public abstract class KeeperChunkMixin {
    @Inject(method = "skipPlayer(Lnet/minecraft/server/level/ServerPlayer;)Z", at = @At("HEAD"), cancellable = true)
    private void simpleaddons$keeperHoldsNoChunks(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels skipPlayer with true; other players, and the
        // Keeper with loading on, go through the normal check.
        if (KeeperFlag.is(player.getUUID()) && !KeeperFlag.loadChunks()) cir.setReturnValue(true);
    }
}

package tamir.simpleaddons.fabric.compat.mixin;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tamir.simpleaddons.fabric.KeeperFlag;
import tamir.simpleaddons.fabric.optimize.SaveCoalescer;

/**
 * Keeps the keeper account out of Simple Eco's player tracking and lets saves be coalesced.
 *
 * <p>{@code require = 0} means a hook whose target does not match is skipped rather than crashing
 * the game.
 */
@Pseudo
@Mixin(targets = "tamir.schooleco.SchoolEco", remap = false)
public abstract class SchoolEcoMixin {

    // -- The keeper reports a zero balance unless showing it is enabled --------------------
    @Inject(method = "balance(Ljava/util/UUID;)J", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void simpleaddons$keeperHasNoAccount(final UUID uuid, final CallbackInfoReturnable<Long> cir) {
        // Cancelling at the head replaces the whole result, so callers of SchoolEco.balance,
        // including SimpleEcoBridge.balance, see 0 for the keeper. Code that reads SchoolEco.DATA
        // directly still sees the stored wallet.
        if (KeeperFlag.is(uuid) && !KeeperFlag.showBalance()) cir.setReturnValue(0L);
    }

    // -- Joins and quits of the keeper are not recorded -----------------------------------

    @Inject(method = "recordPlayer(Lnet/minecraft/server/level/ServerPlayer;)V",
        at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void simpleaddons$skipKeeperJoin(final ServerPlayer player, final CallbackInfo ci) {
        // Cancelled at the head, so Simple Eco never records the keeper's join.
        if (player != null && KeeperFlag.is(player.getUUID())) ci.cancel();
    }

    @Inject(method = "recordDisconnect(Lnet/minecraft/server/level/ServerPlayer;)V",
        at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void simpleaddons$skipKeeperQuit(final ServerPlayer player, final CallbackInfo ci) {
        if (player != null && KeeperFlag.is(player.getUUID())) ci.cancel();
    }

    /**
     * Skips a save when {@link SaveCoalescer} defers it, reporting success to the caller.
     */
    @Inject(method = "save()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void simpleaddons$coalesceSave(final CallbackInfoReturnable<Boolean> cir) {
        // A deferred save still reports true. Callers such as SimpleEcoBridge.save and
        // mirrorKeeper cannot tell that nothing was written yet.
        if (SaveCoalescer.defer()) cir.setReturnValue(true);
    }
}

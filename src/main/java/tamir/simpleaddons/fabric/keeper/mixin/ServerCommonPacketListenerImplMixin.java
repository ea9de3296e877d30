package tamir.simpleaddons.fabric.keeper.mixin;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tamir.simpleaddons.fabric.keeper.KeeperConnection;

/**
 * Server-side protections for the Keeper connection.
 * <p>
 * 1. {@code keepConnectionAlive} is skipped for the Keeper, so vanilla can neither ping it nor
 *    time it out.
 * <p>
 * 2. Disconnects that {@link KeeperConnection#isIgnoredKick} recognizes are logged and cancelled
 *    instead of tearing down the Keeper's connection.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin {
    /**
     * Checking this field with instanceof is the only way either injection tells the Keeper's
     * listener apart from other players'.
     */
    @Shadow
    @Final
    protected Connection connection;

    /**
     * Cancels only when the connection is the Keeper's; every other connection runs vanilla
     * keep-alive unchanged.
     */
    @Inject(method = "keepConnectionAlive()V", at = @At("HEAD"), cancellable = true)
    private void simpleaddons$keeperSkipKeepAlive(CallbackInfo ci) {
        if (this.connection instanceof KeeperConnection) {
            ci.cancel();
        }
    }

    @Inject(method = "disconnect(Lnet/minecraft/network/DisconnectionDetails;)V", at = @At("HEAD"), cancellable = true)
    private void simpleaddons$keeperIgnoreHousekeepingKicks(DisconnectionDetails details, CallbackInfo ci) {
        // Both checks are needed: matching kicks on other connections still go through, and kicks
        // that isIgnoredKick rejects still disconnect the Keeper.
        if (this.connection instanceof KeeperConnection && KeeperConnection.isIgnoredKick(details)) {
            KeeperConnection.logIgnoredKick(details);
            ci.cancel();
        }
    }
}

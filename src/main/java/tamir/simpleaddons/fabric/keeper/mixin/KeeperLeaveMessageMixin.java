/*
 * Keeps the Keeper's disconnect message out of the chat broadcast in onDisconnect and sends it to
 * FabricKeeper's console log; other players' messages go out unchanged.
 */
package tamir.simpleaddons.fabric.keeper.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import tamir.simpleaddons.fabric.keeper.FabricKeeper;

/** The Keeper's "left the game" line goes to the console only. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class KeeperLeaveMessageMixin {
    /**
     * Shadows the listener's own player field, because the arguments of the wrapped call do not
     * include the player.
     */
    @Shadow
    public ServerPlayer player;

    @WrapWithCondition(method = "onDisconnect", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"))
    private boolean simpleaddons$keeperLeaveConsoleOnly(PlayerList list, Component message, boolean overlay) {
        if (!FabricKeeper.isKeeper(player.getUUID())) return true;
        FabricKeeper.logConsoleOnly(message);
        // False skips broadcastSystemMessage, so the line reaches no player.
        return false;
    }
}

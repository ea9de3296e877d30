/*
 * Lets PlayerList.placeNewPlayer broadcast its join message as usual for every player except the
 * Keeper. The Keeper's message goes to FabricKeeper's console log instead.
 */
package tamir.simpleaddons.fabric.keeper.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import tamir.simpleaddons.fabric.keeper.FabricKeeper;

/** The Keeper's "joined the game" line goes to the console only. */
@Mixin(PlayerList.class)
public abstract class KeeperJoinMessageMixin {
    @WrapWithCondition(method = "placeNewPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"))
    private boolean simpleaddons$keeperJoinConsoleOnly(PlayerList list, Component message, boolean overlay,
                                                       @Local(argsOnly = true) ServerPlayer player) {
        if (!FabricKeeper.isKeeper(player.getUUID())) return true;
        FabricKeeper.logConsoleOnly(message);
        // Returning false skips broadcastSystemMessage, so no player sees the line.
        return false;
    }
}

/*
 * Changes the player count that MinecraftServer.getStatus reads from PlayerList, so the status
 * reply can leave the Keeper out.
 */
package tamir.simpleaddons.fabric.keeper.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.KeeperFlag;

/** With "Count in server list" off, the server-list ping leaves the online Keeper out of the count. */
@Mixin(MinecraftServer.class)
public abstract class KeeperStatusMixin {
    @ModifyExpressionValue(method = "getStatus()Lnet/minecraft/network/protocol/status/ServerStatus;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;getPlayerCount()I"))
    private int simpleaddons$keeperNotCounted(int count) {
        FabricAddon addon = FabricAddon.INSTANCE;
        MinecraftServer server = (MinecraftServer) (Object) this;
        // The count drops only when the Keeper id is known and that player is actually in the
        // player list, so an absent Keeper never lowers it.
        boolean listed = KeeperFlag.get() != null && server.getPlayerList().getPlayer(KeeperFlag.get()) != null;
        // For example, 5 players with the Keeper among them and countAsOnlinePlayer false show 4;
        // while FabricAddon.INSTANCE is null the count stays as read.
        return listed && addon != null && !addon.config().keeper.countAsOnlinePlayer ? count - 1 : count;
    }
}

/*
 * Filters the player list that /list formats, so the Keeper player is left out unless the
 * tab-visibility flag says to show it.
 */
package tamir.simpleaddons.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.List;

import net.minecraft.server.commands.ListPlayersCommand;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import tamir.simpleaddons.fabric.KeeperFlag;

/**
 * Keeps the Keeper out of {@code /list} output when tab listing is off.
 */
@Mixin(ListPlayersCommand.class)
public abstract class ListPlayersMixin {
    /**
     * With require = 0 the mod still loads if the getPlayers call inside format is not found, and
     * the filter then does not apply.
     */
    @ModifyExpressionValue(
            method = "format(Lnet/minecraft/commands/CommandSourceStack;Ljava/util/function/Function;)I",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/players/PlayerList;getPlayers()Ljava/util/List;"),
            require = 0
    )
    private static List<ServerPlayer> simpleaddons$hideKeeperFromList(List<ServerPlayer> players) {
        return KeeperFlag.showInTab() ? players : KeeperFlag.withoutKeeper(players);
    }

}

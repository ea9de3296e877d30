// Stand-in for Minecraft's ServerGamePacketListenerImpl: a playing player's side of the connection.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The player leaves the game: everyone is told and the player list forgets them. */
    @Override
    public void onDisconnect(DisconnectionDetails details) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        // Sends literal English text where the real listener uses the translatable
        // multiplayer.player.left message.
        server.getPlayerList().broadcastSystemMessage(
                Component.literal(player.getGameProfile().name() + " left the game").withStyle(ChatFormatting.YELLOW), false);
        server.getPlayerList().remove(player);
    }
}

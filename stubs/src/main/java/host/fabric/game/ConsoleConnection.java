// Stand-in host (the dedicated server's console players): the connection of a player who joined from the console.
package host.fabric.game;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

/** Prints what the client would show ({@code [chat NAME] text}) and answers keep-alive pings as a client does. */
final class ConsoleConnection extends Connection {
    private final String name;

    ConsoleConnection(String name) {
        super(PacketFlow.SERVERBOUND);
        this.name = name;
    }

    @Override
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (!isConnected()) return;
        if (packet instanceof ClientboundSystemChatPacket chat) {
            GameHost.out("[chat " + name + "] " + GameHost.plain(chat.content().getString()));
        } else if (packet instanceof ClientboundDisconnectPacket kick) {
            GameHost.out("[kick " + name + "] " + kick.reason().getString());
        } else if (packet instanceof ClientboundKeepAlivePacket ping
                && getPacketListener() instanceof ServerCommonPacketListenerImpl l) {
            l.handleKeepAlive(ping.id());
        }
    }
}

// Stand-in for Fabric API's ServerPlayConnectionEvents.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Fabric also has an INIT event, which this stub lacks.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(hs -> (l, p, s) -> hs.forEach(h -> h.onPlayReady(l, p, s)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(hs -> (l, s) -> hs.forEach(h -> h.onPlayDisconnect(l, s)));

    private ServerPlayConnectionEvents() {
    }

    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}

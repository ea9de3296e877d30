// Stand-in for Minecraft's PacketListener: handles a connection's packets and its end.
package net.minecraft.network;

public interface PacketListener {
    void onDisconnect(DisconnectionDetails details);
}

// Stand-in for Minecraft's ServerCommonPacketListenerImpl: keep-alive pings (a client that does not answer within 15 s is timed out) and kicks.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    private static final long KEEPALIVE_MS = 15000L;

    protected final MinecraftServer server;
    protected final Connection connection;
    private long keepAliveTime = System.currentTimeMillis();
    private boolean keepAlivePending;
    private long keepAliveChallenge;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
    }

    protected void keepConnectionAlive() {
        long now = System.currentTimeMillis();
        if (now - keepAliveTime < KEEPALIVE_MS) return;
        if (keepAlivePending) {
            disconnect(new DisconnectionDetails(Component.translatable("disconnect.timeout")));
        } else {
            keepAlivePending = true;
            keepAliveTime = now;
            keepAliveChallenge = now;
            send(new ClientboundKeepAlivePacket(now));
        }
    }

    /** The client's answer to a keep-alive ping. */
    public void handleKeepAlive(long id) {
        // A wrong or unexpected id is ignored in this stub and no latency is measured; the real
        // listener disconnects a client that sends one.
        if (keepAlivePending && id == keepAliveChallenge) keepAlivePending = false;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        connection.send(new ClientboundDisconnectPacket(details.reason()));
        connection.disconnect(details);
        // Queues the handling with execute and returns at once; the real listener waits for it
        // with executeBlocking.
        server.execute(connection::handleDisconnection);
    }

    public void tick() {
        keepConnectionAlive();
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
    }
}

// Stand-in for Minecraft's Connection: a client's channel, its packet listener and its disconnect handling.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private Channel channel;
    private PacketListener packetListener;
    private PacketListener disconnectListener;
    private DisconnectionDetails disconnectionDetails;
    private boolean disconnectionHandled;

    public Connection(PacketFlow receiving) {
    }

    public void send(Packet<?> packet) {
        send(packet, null, true);
    }

    /**
     * The listener is ignored, and a packet is dropped when no channel is open, while Minecraft
     * queues it instead.
     */
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (channel != null && channel.isOpen()) {
            if (flush) channel.writeAndFlush(packet); else channel.write(packet);
        }
    }

    public void flushChannel() {
        if (channel != null) channel.flush();
    }

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocolInfo, T listener) {
        this.packetListener = listener;
        this.disconnectListener = listener;
    }

    public void setupOutboundProtocol(ProtocolInfo<?> protocolInfo) {
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public boolean isConnected() {
        // With no channel this counts as connected until disconnect is called, while Minecraft
        // reports false whenever the channel is null.
        return channel != null ? channel.isOpen() : disconnectionDetails == null;
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        if (disconnectionDetails == null) disconnectionDetails = details;
        if (channel != null && channel.isOpen()) channel.close();
    }

    /** Once the channel is closed, tells the listener once. */
    public void handleDisconnection() {
        if (isConnected() || disconnectionHandled) return;
        disconnectionHandled = true;
        PacketListener l = disconnectListener != null ? disconnectListener : packetListener;
        DisconnectionDetails d = disconnectionDetails != null ? disconnectionDetails
                : new DisconnectionDetails(Component.translatable("disconnect.disconnected"));
        if (l != null) l.onDisconnect(d);
    }
}

package tamir.simpleaddons.fabric.keeper;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tamir.simpleaddons.fabric.keeper.mixin.ConnectionAccessor;

/**
 * A client connection backed by an in-memory Netty channel — no real socket, no Mojang auth.
 *
 * <p>This is the Keeper's entire "network". Outbound packets are swallowed here, and an
 * {@link EmbeddedChannel} stands in for the real {@link Connection} channel without a socket.
 *
 * <p>It captures outgoing {@link ClientboundDisconnectPacket}s for
 * {@link FabricKeeper} to apply on the server thread.
 */
public final class KeeperConnection extends Connection {

    /** Debug log for the benign kicks we filter out (see {@link #isIgnoredKick}). */
    private static final Logger LOG = LoggerFactory.getLogger("simpleaddons/keeper");

    /**
     * Vanilla housekeeping kicks we swallow instead of letting them drop the Keeper (see
     * {@link #isIgnoredKick}).
     */
    private static final Set<String> IGNORED_KICK_KEYS = Set.of(
            "multiplayer.disconnect.not_whitelisted",
            "multiplayer.disconnect.idling",
            "disconnect.timeout"
    );

    /**
     * In-memory channel installed as this connection's channel; no socket is ever opened.
     */
    private final EmbeddedChannel embedded;
    /** Disconnection captured from an outgoing disconnect packet; {@code null} if none has arrived yet. */
    private final AtomicReference<DisconnectionDetails> pendingDisconnect = new AtomicReference<>();

    /**
     * Creates the fake connection and installs an embedded channel as its channel.
     */
    public KeeperConnection() {
        super(PacketFlow.SERVERBOUND);
        // The accessor cast goes through Object because Connection only implements
        // ConnectionAccessor once the mixin is applied.
        this.embedded = new EmbeddedChannel();
        ((ConnectionAccessor) (Object) this).simpleaddons$setChannel(embedded);
    }

    /**
     * Every packet is dropped and the listener is never invoked; only disconnect packets leave a
     * trace.
     */
    @Override
    public void send(final Packet<?> packet, final ChannelFutureListener listener, final boolean flush) {
        // The Keeper is silent, frozen and has no gameplay/input listener. Nothing sent to it
        // must accumulate, because it has no legitimate client endpoint to consume it. The only
        // special case is remembering a kick from the server, so the fake can leave cleanly.
        if (packet instanceof ClientboundDisconnectPacket disconnect) {
            // Only the first kick is kept. Later ones are ignored until it is taken or cleared.
            pendingDisconnect.compareAndSet(null, new DisconnectionDetails(disconnect.reason()));
        }
    }

    @Override
    public void flushChannel() {
        // Never flush outbound packets: there is no peer that could consume them.
    }

    /**
     * Only records the listener as packet and disconnect listener; there is no real pipeline
     * to reconfigure.
     */
    @Override
    public <T extends PacketListener> void setupInboundProtocol(final ProtocolInfo<T> protocolInfo, final T packetListener) {
        // Cast through Object, as in the constructor.
        ConnectionAccessor a = (ConnectionAccessor) (Object) this;
        a.simpleaddons$setPacketListener(packetListener);
        // The same listener receives disconnect notifications, so handleDisconnection reaches it.
        a.simpleaddons$setDisconnectListener(packetListener);
    }

    @Override
    public void setupOutboundProtocol(final ProtocolInfo<?> protocolInfo) {
        // No outbound encoding needed.
    }

    /** @return the recorded disconnection, cleared; {@code null} if none. */
    DisconnectionDetails takePendingDisconnect() {
        return pendingDisconnect.getAndSet(null);
    }

    /** Discards a queued disconnection. */
    void clearPendingDisconnect() {
        pendingDisconnect.set(null);
    }

    /** Runs pending channel tasks and releases any buffered messages. */
    void drain() {
        try {
            // Pending tasks run first, so messages they produce are released by the next two
            // calls.
            embedded.runPendingTasks();
            embedded.releaseOutbound();
            embedded.releaseInbound();
        } catch (final Throwable ignored) {
        }
    }

    /** Closes the embedded channel, ignoring any failure. */
    void closeQuietly() {
        // Cleared before closing so no kick survives the teardown.
        pendingDisconnect.set(null);
        try {
            if (embedded.isOpen()) {
                embedded.close();
            }
        } catch (final Throwable ignored) {
        }
        // Drained after the close to release anything the close itself queued.
        drain();
    }

    /**
     * Whether {@code details} is one of the vanilla housekeeping kicks (whitelist, idling,
     * timeout) that must not drop the Keeper.
     */
    public static boolean isIgnoredKick(DisconnectionDetails details) {
        // Only translatable reasons match. A literal-text kick with the same wording is not
        // ignored.
        return details != null && details.reason() != null
                && details.reason().getContents() instanceof TranslatableContents tc
                && IGNORED_KICK_KEYS.contains(tc.getKey());
    }

    /** Logs (debug) the ignore, for diagnosing why the Keeper would otherwise be dropped. */
    public static void logIgnoredKick(DisconnectionDetails details) {
        // The reason text is built only when debug logging is on.
        if (LOG.isDebugEnabled() && details != null && details.reason() != null) {
            LOG.debug("Server Keeper ignored a housekeeping kick: {}", details.reason().getString());
        }
    }
}

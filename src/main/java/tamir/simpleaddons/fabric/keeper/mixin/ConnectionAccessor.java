package tamir.simpleaddons.fabric.keeper.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link Connection}'s otherwise-private runtime members so the Keeper can set the channel,
 * the packet listener and the disconnect listener of its connection.
 */
@Mixin(Connection.class)
public interface ConnectionAccessor {
    /**
     * Each name must match a field in Connection; if one is renamed, the mixin fails to apply
     * rather than silently setting nothing.
     */
    @Accessor("channel")
    void simpleaddons$setChannel(Channel channel);

    @Accessor("packetListener")
    void simpleaddons$setPacketListener(PacketListener listener);

    @Accessor("disconnectListener")
    void simpleaddons$setDisconnectListener(PacketListener listener);
}

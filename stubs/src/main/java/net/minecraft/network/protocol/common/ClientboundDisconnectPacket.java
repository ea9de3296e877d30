// Stand-in for Minecraft's ClientboundDisconnectPacket: the kick message sent to a client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<Object> {
}

// Stand-in for Minecraft's ClientboundKeepAlivePacket: a ping the client must answer with the same id.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public record ClientboundKeepAlivePacket(long id) implements Packet<Object> {
}

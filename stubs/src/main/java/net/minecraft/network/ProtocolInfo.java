// Stand-in for Minecraft's ProtocolInfo: the protocol phase a listener serves.
package net.minecraft.network;

@FunctionalInterface
public interface ProtocolInfo<T extends PacketListener> {
    String id();
}

// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: adds players to a client's tab list.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(List<UUID> added) implements Packet<Object> {
    /**
     * Keeps only UUIDs, while Minecraft's packet carries full tab-list entries.
     */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::getUUID).toList());
    }
}

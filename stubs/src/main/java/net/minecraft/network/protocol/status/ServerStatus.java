// Stand-in for Minecraft's ServerStatus: what the server list ping shows.
package net.minecraft.network.protocol.status;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.players.NameAndId;

public record ServerStatus(Optional<Players> players) {
    public record Players(int max, int online, List<NameAndId> sample) {
    }
}

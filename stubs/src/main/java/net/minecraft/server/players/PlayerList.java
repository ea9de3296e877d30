// Stand-in for Minecraft's PlayerList: the online players, operators, view and simulation distance, joins and leaves.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /**
     * Operators are bare ids with no permission level and no saved file, unlike the real ops list.
     */
    private final Set<UUID> ops = new HashSet<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public Map<UUID, ServerPlayer> getPlayersByUUID() {
        return playersByUUID;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        // Fixed at 20 in this stub; the real list takes it from server.properties.
        return 20;
    }

    public boolean isOp(NameAndId who) {
        return ops.contains(who.id());
    }

    public void op(NameAndId who) {
        ops.add(who.id());
    }

    public void deop(NameAndId who) {
        ops.remove(who.id());
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int d) {
        viewDistance = d;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int d) {
        simulationDistance = d;
    }

    /** A player joins: the play listener is set up, everyone is told, the player enters the list and the world. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        connection.setupInboundProtocol(() -> "play", listener);
        player.updateOptions(cookie.clientInformation());
        // Literal English text where the real list sends the translatable
        // multiplayer.player.joined message.
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " joined the game").withStyle(ChatFormatting.YELLOW), false);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        ServerLevel level = player.level();
        level.addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, listener::send, server);
    }

    public void remove(ServerPlayer player) {
        // Saves no player data, unlike the real method.
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.markDisconnected();
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /** A new player object for a dead one, at the same spot, on the same connection. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        ServerLevel level = old.level();
        if (!old.isRemoved()) old.remove(reason);
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.connection = old.connection;
        fresh.snapTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        int i = players.indexOf(old);
        if (i >= 0) players.set(i, fresh); else players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        level.addNewPlayer(fresh);
        return fresh;
    }

    /** To the console and every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        LOGGER.info(message.getString());
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message);
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) {
            // Literal text where the real list uses the translatable server shutdown message.
            if (p.connection != null) p.connection.disconnect(Component.literal("Server closed"));
        }
        server.runAllTasks();
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}

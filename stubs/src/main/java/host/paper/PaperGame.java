// Stand-in for the server internals under a Paper server: the stand-in Minecraft server (net.minecraft…,
// the same classes the Fabric host runs) behind PaperServer, as getServer() hands it to plugins. A player
// placed through its PlayerList becomes an online Bukkit player (join event); one removed from it leaves
// (quit event). Not Paper's code.
package host.paper;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public final class PaperGame extends MinecraftServer {
    private final PaperServer paper;
    /** Connections of players who joined from the console, by player id. */
    private final Map<UUID, Client> clients = new HashMap<>();

    PaperGame(PaperServer paper, Path worldDir) {
        super(worldDir);
        this.paper = paper;
    }

    @Override
    protected PlayerList createPlayerList() {
        return new Players(this);
    }

    /** A console player logs in: the game places them, which makes them an online Bukkit player. */
    void login(String name, UUID id, boolean op) {
        GameProfile profile = new GameProfile(id, name);
        ClientInformation info = ClientInformation.createDefault();
        ServerPlayer p = new ServerPlayer(this, overworld(), profile, info);
        if (op) getPlayerList().op(p.nameAndId());
        Client c = new Client(name, paper);
        clients.put(id, c);
        getPlayerList().placeNewPlayer(c, p, new CommonListenerCookie(profile, 0, info, false));
    }

    /** A console player leaves; anyone else (the Keeper's own connection) is kicked. */
    void logout(Player p) {
        ServerPlayer h = ((Online) p).getHandle();
        Client c = clients.remove(p.getUniqueId());
        if (c == null) {
            h.connection.disconnect(Component.literal("Kicked by an operator"));
        } else {
            c.disconnect(new DisconnectionDetails(Component.literal("Disconnected")));
            c.handleDisconnection();
        }
    }

    /** The player list: Bukkit's join and quit events instead of the game's own join and leave lines. */
    private final class Players extends PlayerList {
        Players(MinecraftServer server) {
            super(server);
        }

        @Override
        public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            player.snapTo(0.5, 64, 0.5, 0f, 0f);
            super.placeNewPlayer(connection, player, cookie);
            paper.console().joined(new Online(player, isOp(player.nameAndId()), paper));
        }

        @Override
        public void remove(ServerPlayer player) {
            super.remove(player);
            clients.remove(player.getUUID());
            Player p = paper.players().get(player.getUUID());
            if (p instanceof Online o && o.getHandle() == player) paper.console().left(p);
        }

        @Override
        public void broadcastSystemMessage(Component message, boolean overlay) {
            // On Paper the join and leave lines are the events' messages, which the console side sends.
        }
    }

    /** The Bukkit player of a ServerPlayer (what getHandle gives back); position and game mode reach the handle. */
    public static final class Online extends Player {
        private final ServerPlayer handle;

        Online(ServerPlayer handle, boolean op, PaperServer server) {
            super(new Location(server.world(), handle.getX(), handle.getY(), handle.getZ()), handle.getGameProfile().name(),
                    handle.getUUID(), op, server.everyone(), server.chatSink());
            this.handle = handle;
        }

        @Override
        public ServerPlayer getHandle() {
            return handle;
        }

        @Override
        public boolean teleport(Location to) {
            super.teleport(to);
            handle.snapTo(to.getX(), to.getY(), to.getZ(), handle.getYRot(), handle.getXRot());
            return true;
        }

        /** A message goes through the player's connection: a console player's shows, the Keeper's goes nowhere. */
        @Override
        public void sendMessage(net.kyori.adventure.text.Component message) {
            handle.sendSystemMessage(Component.literal(PaperServer.plain(message)));
        }

        @Override
        public void setGameMode(GameMode mode) {
            super.setGameMode(mode);
            handle.setGameMode(GameType.valueOf(mode.name()));
        }
    }

    /** A console player's connection: prints what the client would show ({@code [chat NAME] text}) and answers keep-alive pings. */
    private static final class Client extends Connection {
        private final String name;
        private final PaperServer paper;

        Client(String name, PaperServer paper) {
            super(PacketFlow.SERVERBOUND);
            this.name = name;
            this.paper = paper;
        }

        @Override
        public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
            if (!isConnected()) return;
            if (packet instanceof ClientboundSystemChatPacket chat) {
                paper.out("[chat " + name + "] " + chat.content().getString());
            } else if (packet instanceof ClientboundKeepAlivePacket ping && getPacketListener() instanceof ServerCommonPacketListenerImpl l) {
                l.handleKeepAlive(ping.id());
            }
        }
    }
}

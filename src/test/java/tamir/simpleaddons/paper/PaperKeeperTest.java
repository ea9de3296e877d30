/*
 * Checks that the Server Keeper is a real player inside the game. It sits in the game's PlayerList
 * under the same handle Bukkit gives, stands as a spectator at its configured home, and is hidden
 * from players unless the tab-list option is on. It rejoins after a quit, is replaced when a
 * reload renames it, and leaves on disable and on stop. The server helper writes one shared config
 * and game reaches the game's player list behind Bukkit. The last test checks that a villager in a
 * money trade carries the trading player on its game handle.
 */
package tamir.simpleaddons.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.paper.PaperServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Server Keeper as a real player, and the trading mark, through the game behind the stand-in Paper server. */
class PaperKeeperTest {

    /** The Keeper "Keeper" on, at home 100.5 80 -20.5, hidden from the tab list, rejoining after a second. */
    private static Host server(Path dir) throws Exception {
        // Money-only villagers are on for the trade tests, and the analysis is off. The one-second
        // rejoin delay keeps the rejoin test short.
        Host.config(dir, c -> {
            c.keeper.enabled = true;
            c.keeper.name = "Keeper";
            c.keeper.x = 100.5;
            c.keeper.y = 80;
            c.keeper.z = -20.5;
            c.keeper.rejoinDelaySeconds = 1;
            c.keeper.showInTabList = false;
            c.features.moneyOnlyVillagers = true;
            c.features.economyAnalysis = false;
        });
        return new Host(dir, true);
    }

    private static PlayerList game() {
        // Bukkit.getServer is cast to PaperServer to reach the game server and its PlayerList,
        // which is the list the Keeper must really join.
        return ((PaperServer) Bukkit.getServer()).getServer().getPlayerList();
    }

    @Test
    void joinsThroughThePlayerListAsASpectatorAtHome(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            h.run("wait 2");
            Player k = Bukkit.getPlayerExact("Keeper");
            ServerPlayer handle = (ServerPlayer) k.getHandle();
            // Getting the same object from both sides shows the Keeper joined through the game's
            // own list.
            assertSame(handle, game().getPlayer(k.getUniqueId()));
            assertTrue(Bukkit.getOnlinePlayers().contains(k));
            assertEquals(GameMode.SPECTATOR, k.getGameMode());
            assertTrue(handle.isSpectator());
            Location at = k.getLocation();
            // The coordinates are compared as text, so the whole-number y prints as 80.0.
            assertEquals("100.5 80.0 -20.5", at.getX() + " " + at.getY() + " " + at.getZ());
            assertEquals("100.5 80.0 -20.5", handle.getX() + " " + handle.getY() + " " + handle.getZ());
        }
    }

    @Test
    void statusSaysRealPlayer(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String out = h.run("wait 2", "simpleaddons status");
            assertTrue(out.contains("Server Keeper Keeper: Online"), out);
            assertTrue(out.contains("Mode: real player"), out);
            // Status prints block coordinates rounded down: 100.5 becomes 100 and -20.5 becomes
            // -21.
            assertTrue(out.matches("(?s).*In the world: entity id \\d+ at 100 80 -21 \\(world\\).*"), out);
            // The Keeper is not counted among the players.
            assertTrue(out.contains("Players online: 0 + the Keeper"), out);
        }
    }

    @Test
    void hiddenFromPlayersUnlessShownInTheTabList(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String out = h.run("join Alex", "wait 2", "tablist Alex");
            assertTrue(out.contains("Keeper joined the game (Server Keeper: shown in the console only"), out);
            assertFalse(out.contains("[chat Alex] Keeper"), out);
            // Alex's list holds only Alex; the line may end the output or be followed by more
            // lines.
            assertTrue(out.contains("Tab list of Alex: Alex\n") || out.endsWith("Tab list of Alex: Alex"), out);
            // Admin's panel clicks 16 and 19 turn on showing the Keeper in the tab list.
            out = h.run("join Admin op", "as Admin simpleaddons", "click Admin 16", "click Admin 19", "wait 2", "tablist Alex");
            assertTrue(out.contains("Tab list of Alex: Alex, Keeper"), out);
        }
    }

    @Test
    void rejoinsAfterAKick(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            h.run("wait 2");
            String out = h.run("quit Keeper", "tablist Keeper");
            assertTrue(out.contains("Keeper left the game (Server Keeper: shown in the console only"), out);
            // The Keeper is gone as soon as it quits.
            assertTrue(out.contains("no player Keeper online"), out);
            // The shortest rejoin delay is one second of real time: 100 ticks of 10 ms and more.
            out = h.run("wait 8", "simpleaddons status");
            assertTrue(out.contains("Server Keeper Keeper: Online"), out);
            // One reconnect is counted, and the new handle is back in the game's list.
            assertTrue(out.contains("Reconnects: 1"), out);
            assertSame(Bukkit.getPlayerExact("Keeper").getHandle(), game().getPlayerByName("Keeper"));
        }
    }

    @Test
    void aNewNameOnReloadTakesTheOldKeeperOut(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            h.run("wait 2", "join Admin op", "as Admin simpleaddons");
            Path file = dir.resolve("plugins/SimpleAddons/config.json");
            // The config on disk is edited while the server runs, and panel click 43 then reloads
            // it.
            Files.writeString(file, Files.readString(file).replace("\"name\": \"Keeper\"", "\"name\": \"Keeper2\""));
            String out = h.run("click Admin 43", "wait 8");
            assertTrue(out.contains("Server Keeper left: Keeper identity changed"), out);
            // The old name leaves the game's list and Keeper2 takes its place.
            assertNull(game().getPlayerByName("Keeper"));
            assertSame(Bukkit.getPlayerExact("Keeper2").getHandle(), game().getPlayerByName("Keeper2"));
        }
    }

    @Test
    void theKeepersVanillaTradeScreenStaysOpen(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            // Host.id pulls the entity id out of the spawn line.
            String id = Host.id(h.run("wait 2", "villager farmer 1"));
            String out = h.run("trade Keeper " + id, "wait 1", "look Keeper");
            // The vanilla trade screen stays open for the Keeper, while a player's vanilla screen
            // is replaced by the money screen.
            assertTrue(out.contains("Screen of Keeper: Villager trades"), out);
        }
    }

    @Test
    void leavesWhenSwitchedOffAndOnStop(@TempDir Path dir) throws Exception {
        // Host is created before the try so its whole output can be read after the close.
        Host h = server(dir);
        try (h) {
            // Clicks 16 and then 12 switch the Keeper off, and a second click 12 switches it on
            // again.
            String out = h.run("wait 2", "join Admin op", "as Admin simpleaddons", "click Admin 16", "click Admin 12", "wait 1");
            assertTrue(out.contains("Server Keeper left: Keeper disabled"), out);
            assertNull(Bukkit.getPlayerExact("Keeper"));
            assertNull(game().getPlayerByName("Keeper"));
            h.run("click Admin 12", "wait 2");
            assertTrue(game().getPlayerByName("Keeper") != null);
        }
        // On stop the Keeper leaves before the add-on disables itself, and both happen before the
        // server's last line.
        assertTrue(h.all().endsWith("Server Keeper left: Server stopping\n"
                + "[SimpleAddons] Simple Eco Addons disabled; every optimizer change was restored.\nServer stopped"), h.all());
        // After the stop the Keeper is gone from the game's list as well.
        assertNull(game().getPlayerByName("Keeper"));
    }

    @Test
    void aVillagerInAMoneyTradeIsMarkedOnItsHandleAndReleased(@TempDir Path dir) throws Exception {
        try (Host h = server(dir)) {
            String id = Host.id(h.run("join Alex", "villager farmer 1"));
            AbstractVillager v = null;
            // The villager is found in the first world by matching its entity id as text.
            for (Entity e : Bukkit.getWorlds().get(0).getEntities()) {
                if (String.valueOf(e.getEntityId()).equals(id)) v = (AbstractVillager) e;
            }
            String out = h.run("use Alex " + id, "info " + id);
            assertTrue(out.contains("trading with Alex"), out);
            // Opening the money screen sets Alex's game handle as the villager's trading player.
            assertSame(Bukkit.getPlayerExact("Alex").getHandle(), v.getHandle().getTradingPlayer());
            assertTrue(h.run("close Alex", "info " + id).contains("trading with nobody"));
            // Closing the screen clears the trading player.
            assertNull(v.getHandle().getTradingPlayer());
            // No failure to mark villagers may appear anywhere in the log.
            assertFalse(h.all().contains("Could not mark villagers as trading"), h.all());
        }
    }
}

// Stand-in for the Paper API (org.bukkit.entity.Player): an online player; chat goes to the host's output.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements CommandSender {
    /** What a real server's Spigot extras offer here: the respawn. */
    public class Spigot {
        public void respawn() { dead = false; }
    }

    private boolean op;
    private final Set<String> granted;
    private final Consumer<String> chat;
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private final Set<UUID> hidden = new HashSet<>();
    private final Spigot spigot = new Spigot();
    private boolean online = true;
    private boolean dead;
    private int viewDistance = 10;
    private int simulationDistance = 10;
    private int sendViewDistance = 10;

    public Player(Location at, String name, UUID id, boolean op, Set<String> granted, Consumer<String> chat) {
        super(at, name);
        this.uuid = id;
        this.op = op;
        this.granted = granted;
        this.chat = chat;
    }

    @Override
    public void sendMessage(Component message) {
        chat.accept("[chat " + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void setOp(boolean b) { op = b; }
    /**
     * An op passes every check here, while in Bukkit an op gets only the permissions whose default
     * allows ops.
     */
    @Override public boolean hasPermission(String p) { return op || granted.contains(p); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean b) { online = b; }
    @Override public boolean isDead() { return dead || super.isDead(); }
    public void setDead(boolean b) { dead = b; }
    public Spigot spigot() { return spigot; }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // no client to hear it
    }

    public void incrementStatistic(Statistic s) { stats.merge(s, 1, Integer::sum); }
    public int getStatistic(Statistic s) { return stats.getOrDefault(s, 0); }

    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int d) { viewDistance = d; }
    public int getSimulationDistance() { return simulationDistance; }
    public void setSimulationDistance(int d) { simulationDistance = d; }
    public int getSendViewDistance() { return sendViewDistance; }
    public void setSendViewDistance(int d) { sendViewDistance = d; }

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }
    /**
     * The plugin argument is ignored, so one showPlayer undoes every hide, while Bukkit keeps the
     * player hidden until each plugin that hid it shows it again.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
}

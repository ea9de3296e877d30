// Stand-in for the Paper API (org.bukkit.Bukkit): static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import net.kyori.adventure.text.Component;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Called by the host launcher (the real server sets itself here at start). */
    public static void setServer(Server s) { server = s; }

    public static Server getServer() { return server; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(NamespacedKey key) { return server.getWorld(key); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }
}

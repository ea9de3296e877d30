// Stand-in for the Paper API (org.bukkit.Server): the server members the add-on calls; host.paper.PaperServer implements it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import net.kyori.adventure.text.Component;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    List<World> getWorlds();
    World getWorld(NamespacedKey key);
    double getAverageTickTime();
    Inventory createInventory(InventoryHolder holder, int size, Component title);
}

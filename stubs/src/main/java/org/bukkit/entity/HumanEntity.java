// Stand-in for the Paper API (org.bukkit.entity.HumanEntity): inventory, open screen and game mode.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(null);
    /** Shown when no other screen is open: the player's own crafting grid. */
    private final InventoryView own = new InventoryView(this, new Inventory(null, 5, null));
    private InventoryView open = own;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(Location at, String name) {
        super(at, EntityType.PLAYER);
        this.name = name;
    }

    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return open; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode m) { gameMode = m; }

    /** Closes the current screen, then opens this one unless a plugin cancels it. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        InventoryView view = new InventoryView(this, inv);
        InventoryOpenEvent e = new InventoryOpenEvent(view);
        Bukkit.getServer().getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        open = view;
        return view;
    }

    public void closeInventory() {
        if (open == own) return;
        InventoryView was = open;
        open = own;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(was));
    }
}

// Stand-in for the Paper API (org.bukkit.event.entity.PlayerDeathEvent): the death line, kept inventory and drops.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private Component message;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component message) {
        super(player, drops);
        this.message = message;
    }

    @Override public Player getEntity() { return (Player) super.getEntity(); }
    public Component deathMessage() { return message; }
    public void deathMessage(Component m) { message = m; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean b) { keepInventory = b; }
}

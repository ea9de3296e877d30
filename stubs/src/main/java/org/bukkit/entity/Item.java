// Stand-in for the Paper API (org.bukkit.entity.Item): a dropped item stack.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack = new ItemStack(Material.STONE);
    private int pickupDelay = 10;
    private boolean unlimitedLifetime;

    public Item(Location at) {
        super(at, EntityType.ITEM);
    }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack s) { stack = s.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int d) { pickupDelay = d; }
    public boolean isUnlimitedLifetime() { return unlimitedLifetime; }
    /** Nobody picks items up on this server, so the owner goes nowhere. */
    public void setOwner(UUID id) { }
}

// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory): 36 storage slots, slot 0 is the main hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, null);
    }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(0);
        return s == null ? new ItemStack(Material.AIR, 0) : s;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[36];
        for (int i = 0; i < 36; i++) out[i] = getItem(i);
        return out;
    }
}

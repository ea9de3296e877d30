// Stand-in for the Paper API (org.bukkit.inventory.Inventory): a titled row of slots with its holder.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public Component title() { return title; }
    /**
     * Returns a copy, so changing it leaves the slot as it was; Paper returns a mirror that writes
     * through to the slot.
     */
    public ItemStack getItem(int i) { return slots[i] == null ? null : slots[i].clone(); }

    public void setItem(int i, ItemStack s) {
        slots[i] = s == null || s.getType().isAir() || s.getAmount() <= 0 ? null : s.clone();
    }

    /** Stacks into similar stacks, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack s = items[n].clone();
            int max = s.getMaxStackSize();
            for (int i = 0; i < slots.length && s.getAmount() > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(s) && slots[i].getAmount() < max) {
                    int move = Math.min(max - slots[i].getAmount(), s.getAmount());
                    slots[i].setAmount(slots[i].getAmount() + move);
                    s.setAmount(s.getAmount() - move);
                }
            }
            for (int i = 0; i < slots.length && s.getAmount() > 0; i++) {
                if (slots[i] == null) {
                    ItemStack put = s.clone();
                    put.setAmount(Math.min(max, s.getAmount()));
                    slots[i] = put;
                    s.setAmount(s.getAmount() - put.getAmount());
                }
            }
            if (s.getAmount() > 0) left.put(n, s);
        }
        return left;
    }
}

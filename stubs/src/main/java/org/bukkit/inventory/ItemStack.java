// Stand-in for the Paper API (org.bukkit.inventory.ItemStack): material, amount and meta.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        return true;
    }

    public Map<String, Integer> getEnchantments() { return getItemMeta() == null ? Map.of() : getItemMeta().getEnchants(); }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType<T> type) {
        // Only the rarity component is answered, taken from the material; every other component
        // type gives null, unlike Paper, which reads the stack's own data.
        return type == DataComponentTypes.RARITY ? (T) this.type.rarity() : null;
    }

    /** The custom name, else the material's plain name. */
    public Component effectiveName() {
        if (hasItemMeta() && meta.hasDisplayName()) return meta.displayName();
        // The material name is title-cased into plain text here, where Paper gives a translatable
        // item name.
        StringBuilder b = new StringBuilder();
        for (String w : type.name().toLowerCase().split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.text(b.toString());
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + " x" + amount;
    }
}

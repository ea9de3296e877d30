// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): name, lore, enchantments and plugin data of a stack.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    /**
     * No method here adds enchantments or custom model data, so hasEnchants and
     * hasCustomModelDataComponent are always false; Paper's ItemMeta lets plugins set both.
     */
    private Map<String, Integer> enchants = new LinkedHashMap<>();
    private Integer customModelData;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component c) { displayName = c; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> l) { lore = l == null ? null : new ArrayList<>(l); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<String, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean hasCustomModelDataComponent() { return customModelData != null; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && enchants.isEmpty() && customModelData == null && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore(), m.lore())
                && enchants.equals(m.enchants) && Objects.equals(customModelData, m.customModelData) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, enchants, customModelData); }
}

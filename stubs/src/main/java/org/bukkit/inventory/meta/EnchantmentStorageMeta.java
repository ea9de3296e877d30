// Stand-in for the Paper API (org.bukkit.inventory.meta.EnchantmentStorageMeta): an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

public interface EnchantmentStorageMeta {
    boolean hasStoredEnchants();
}

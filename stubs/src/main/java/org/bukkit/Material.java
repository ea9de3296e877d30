// Stand-in for the Paper API (org.bukkit.Material): the materials the add-on and the stand-in server name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.inventory.ItemRarity;

public enum Material {
    /**
     * Only a few dozen of the game's materials exist here, so matchMaterial gives null for any
     * other name, even a real one.
     */
    AIR(0), ANVIL, ARMOR_STAND(16), ARROW, BARRIER, BEACON(64, ItemRarity.RARE), BELL, BLAZE_POWDER, BOOK,
    BOOKSHELF, BREAD, BRUSH(1), CHEST, CLOCK, COAL, COBBLESTONE, COMPARATOR, COMPASS, DIAMOND, DIAMOND_SWORD(1),
    DIRT, ELYTRA(1, ItemRarity.EPIC), EMERALD, ENCHANTED_GOLDEN_APPLE(64, ItemRarity.EPIC), ENDER_EYE,
    EXPERIENCE_BOTTLE(64, ItemRarity.UNCOMMON), GOLDEN_APPLE, GOLD_BLOCK, GOLD_INGOT, GOLD_NUGGET, GRASS_BLOCK,
    GRAY_DYE, GRAY_STAINED_GLASS_PANE, HOPPER, IRON_BLOCK, IRON_INGOT, LEAD, LEVER, LIME_CONCRETE, LIME_DYE, MAP,
    NAME_TAG, NETHERITE_INGOT, NETHER_STAR(64, ItemRarity.UNCOMMON), PAPER, PLAYER_HEAD(64, ItemRarity.UNCOMMON),
    REDSTONE, REDSTONE_WIRE(64, ItemRarity.COMMON, false), RED_CONCRETE, RED_DYE, REPEATER, ROTTEN_FLESH, SHIELD(1),
    SPYGLASS(1), STONE, TARGET, VILLAGER_SPAWN_EGG, WHEAT, WRITABLE_BOOK(1), ZOMBIE_HEAD(64, ItemRarity.UNCOMMON);

    private final int maxStack;
    private final ItemRarity rarity;
    private final boolean item;

    Material() { this(64); }
    Material(int maxStack) { this(maxStack, ItemRarity.COMMON); }
    Material(int maxStack, ItemRarity rarity) { this(maxStack, rarity, true); }
    Material(int maxStack, ItemRarity rarity, boolean item) {
        this.maxStack = maxStack;
        this.rarity = rarity;
        this.item = item;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return item && this != AIR; }
    public int getMaxStackSize() { return maxStack; }
    public ItemRarity rarity() { return rarity; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** "emerald", "EMERALD" or "minecraft:emerald"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

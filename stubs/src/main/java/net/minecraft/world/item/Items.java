// Stand-in for Minecraft's Items: the items the add-on, the companion and the stand-in's villagers use.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only these items are registered here, unlike Minecraft's registry, which holds every item in the
 * game.
 */
public final class Items {
    public static final Item AIR = reg("air", 64, Rarity.COMMON);
    public static final Item ANVIL = reg("anvil");
    public static final Item ARMOR_STAND = reg("armor_stand", 16, Rarity.COMMON);
    public static final Item ARROW = reg("arrow");
    public static final Item BARRIER = reg("barrier", 64, Rarity.EPIC);
    public static final Item BEACON = reg("beacon", 64, Rarity.RARE);
    public static final Item BELL = reg("bell");
    public static final Item BLAZE_POWDER = reg("blaze_powder");
    public static final Item BOOK = reg("book");
    public static final Item BOOKSHELF = reg("bookshelf");
    public static final Item BREAD = reg("bread");
    public static final Item BRUSH = reg("brush", 1, Rarity.COMMON);
    public static final Item CARROT = reg("carrot");
    public static final Item CHEST = reg("chest");
    public static final Item CHICKEN = reg("chicken");
    public static final Item CLOCK = reg("clock");
    public static final Item COAL = reg("coal");
    public static final Item COBBLESTONE = reg("cobblestone");
    public static final Item COMPARATOR = reg("comparator");
    public static final Item COMPASS = reg("compass");
    public static final Item COOKED_CHICKEN = reg("cooked_chicken");
    public static final Item DIAMOND = reg("diamond");
    public static final Item DIRT = reg("dirt");
    public static final Item EMERALD = reg("emerald");
    public static final Item ENDER_EYE = reg("ender_eye");
    public static final Item EXPERIENCE_BOTTLE = reg("experience_bottle", 64, Rarity.UNCOMMON);
    public static final Item FLINT = reg("flint");
    public static final Item GLASS = reg("glass");
    public static final Item GOLDEN_APPLE = reg("golden_apple", 64, Rarity.RARE);
    public static final Item GOLD_BLOCK = reg("gold_block");
    public static final Item GOLD_INGOT = reg("gold_ingot");
    public static final Item GOLD_NUGGET = reg("gold_nugget");
    public static final Item GRASS_BLOCK = reg("grass_block");
    public static final Item GRAVEL = reg("gravel");
    public static final Item HOPPER = reg("hopper");
    public static final Item IRON_AXE = reg("iron_axe", 1, Rarity.COMMON);
    public static final Item IRON_BLOCK = reg("iron_block");
    public static final Item IRON_INGOT = reg("iron_ingot");
    public static final Item LEAD = reg("lead");
    public static final Item LEVER = reg("lever");
    public static final Item MAP = reg("map");
    public static final Item NAME_TAG = reg("name_tag");
    public static final Item NETHERITE_BLOCK = reg("netherite_block");
    public static final Item NETHERITE_INGOT = reg("netherite_ingot");
    public static final Item NETHER_STAR = reg("nether_star", 64, Rarity.RARE);
    public static final Item PAPER = reg("paper");
    public static final Item PLAYER_HEAD = reg("player_head", 64, Rarity.UNCOMMON);
    public static final Item POTATO = reg("potato");
    public static final Item REDSTONE = reg("redstone");
    public static final Item REPEATER = reg("repeater");
    public static final Item ROTTEN_FLESH = reg("rotten_flesh");
    public static final Item SHIELD = reg("shield", 1, Rarity.COMMON);
    public static final Item SPYGLASS = reg("spyglass", 1, Rarity.COMMON);
    public static final Item STICK = reg("stick");
    public static final Item STONE = reg("stone");
    public static final Item TARGET = reg("target");
    /**
     * This egg is tied to no entity type, unlike Minecraft's villager spawn egg, which spawns a
     * villager.
     */
    public static final Item VILLAGER_SPAWN_EGG = BuiltInRegistries.ITEM.register(
            Identifier.withDefaultNamespace("villager_spawn_egg"), new SpawnEggItem());
    public static final Item WHEAT = reg("wheat");
    public static final Item WRITABLE_BOOK = reg("writable_book", 1, Rarity.COMMON);
    public static final Item ZOMBIE_HEAD = reg("zombie_head", 64, Rarity.UNCOMMON);
    public static final Item GRAY_STAINED_GLASS_PANE = reg("gray_stained_glass_pane");
    public static final Item GRAY_DYE = reg("gray_dye");
    public static final Item LIME_DYE = reg("lime_dye");
    public static final Item RED_DYE = reg("red_dye");
    public static final Item LIME_CONCRETE = reg("lime_concrete");
    public static final Item RED_CONCRETE = reg("red_concrete");

    private Items() {
    }

    private static Item reg(String id) {
        return reg(id, 64, Rarity.COMMON);
    }

    private static Item reg(String id, int stack, Rarity rarity) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), new Item(stack, rarity));
    }
}

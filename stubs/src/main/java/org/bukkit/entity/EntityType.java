// Stand-in for the Paper API (org.bukkit.entity.EntityType): the entity kinds the stand-in server spawns.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER, ITEM, ARROW, SPECTRAL_ARROW, TRIDENT, EXPERIENCE_ORB, ZOMBIE, SKELETON, COW, WOLF, PILLAGER,
    WITHER, VILLAGER, WANDERING_TRADER;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}

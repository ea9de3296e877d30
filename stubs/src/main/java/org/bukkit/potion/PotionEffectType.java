// Stand-in for the Paper API (org.bukkit.potion.PotionEffectType): the effects the add-on reads or gives.
package org.bukkit.potion;

public enum PotionEffectType { HERO_OF_THE_VILLAGE, REGENERATION }

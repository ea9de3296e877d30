// Stand-in for the Paper API (org.bukkit.inventory.EquipmentSlot): the main hand.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }

// Stand-in for the Paper API (org.bukkit.entity.Raider): a marker for raid mobs.
package org.bukkit.entity;

public interface Raider {
}

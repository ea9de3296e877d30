// Stand-in for the Paper API (org.bukkit.entity.Boss): a marker for boss mobs.
package org.bukkit.entity;

public interface Boss {
}

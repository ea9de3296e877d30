// Stand-in for the Paper API (org.bukkit.entity.Tameable).
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();
}

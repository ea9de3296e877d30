// Stand-in for the Paper API (org.bukkit.EntityEffect): the effect the add-on plays.
package org.bukkit;

public enum EntityEffect { VILLAGER_HAPPY }

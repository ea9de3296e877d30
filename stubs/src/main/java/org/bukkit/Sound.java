// Stand-in for the Paper API (org.bukkit.Sound): the sounds the add-on plays.
package org.bukkit;

public enum Sound { ENTITY_VILLAGER_YES, ENTITY_VILLAGER_NO }

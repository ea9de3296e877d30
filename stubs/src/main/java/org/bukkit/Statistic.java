// Stand-in for the Paper API (org.bukkit.Statistic): the statistic the add-on counts.
package org.bukkit;

public enum Statistic { TRADED_WITH_VILLAGER }

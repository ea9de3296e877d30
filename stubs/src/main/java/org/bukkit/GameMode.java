// Stand-in for the Paper API (org.bukkit.GameMode).
package org.bukkit;

public enum GameMode { SURVIVAL, SPECTATOR }

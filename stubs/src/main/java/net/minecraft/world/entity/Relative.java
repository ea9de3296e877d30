// Stand-in for Minecraft's Relative: teleport coordinates taken as relative.
package net.minecraft.world.entity;

public enum Relative {
}

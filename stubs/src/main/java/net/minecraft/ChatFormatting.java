// Stand-in for Minecraft's ChatFormatting: the text colours the add-on names.
package net.minecraft;

public enum ChatFormatting {
    DARK_PURPLE, GRAY, WHITE, RED, GREEN, YELLOW, GOLD, AQUA, LIGHT_PURPLE
}

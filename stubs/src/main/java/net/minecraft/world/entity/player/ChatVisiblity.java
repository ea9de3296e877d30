// Stand-in for Minecraft's ChatVisiblity (the game's spelling).
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, HIDDEN
}

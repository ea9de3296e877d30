// Stand-in for Minecraft's Heightmap.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        /**
         * Only two of the game's six heightmap types exist here.
         */
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }

    private Heightmap() {
    }
}

// Stand-in for Minecraft's Util: the game's millisecond clock (the one its keep-alive times are on).
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.currentTimeMillis();
    }
}

// Stand-in for Minecraft's Stats: the statistic the add-on awards.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final Identifier TRADED_WITH_VILLAGER = Identifier.withDefaultNamespace("traded_with_villager");

    private Stats() {
    }
}

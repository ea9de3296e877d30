// Stand-in for Minecraft's HopperBlock: its ENABLED property (false while powered).
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class HopperBlock {
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    private HopperBlock() {
    }

    /**
     * Holds only ENABLED; Minecraft's hopper state also has FACING.
     */
    public static BlockState defaultBlockState() {
        return new BlockState("minecraft:hopper", Map.of(ENABLED, true));
    }
}

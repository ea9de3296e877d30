package tamir.simpleaddons.fabric.optimize;

import net.minecraft.world.level.block.state.BlockState;

/** Bridge from the hopper backoff mixin back into the cooldown logic. */
public interface HopperBackoffAccess {
    /**
     * Called after a hopper move with whether the hopper was empty and its full block state.
     */
    void simpleaddons$afterMove(boolean wasEmpty, BlockState fullState);
}

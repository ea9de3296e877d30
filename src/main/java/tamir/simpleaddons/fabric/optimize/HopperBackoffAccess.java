package tamir.simpleaddons.fabric.optimize;

import net.minecraft.world.level.block.state.BlockState;

/** Bridge from the hopper backoff mixin back into the cooldown logic. */
public interface HopperBackoffAccess {
    /**
     * Called after a hopper's move attempt with whether it moved items and its block state.
     */
    void simpleaddons$afterMove(boolean moved, BlockState state);
}

/*
 * Lets code outside AbstractArrow read whether an arrow is stuck in the ground and for how long.
 */
package tamir.simpleaddons.fabric.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the arrow's in-ground state and in-ground time. */
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    /**
     * Calls the arrow's own method rather than reading a field.
     */
    @Invoker("isInGround")
    boolean simpleaddons$isInGround();

    @Accessor("inGroundTime")
    int simpleaddons$getInGroundTime();
}

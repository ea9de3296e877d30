package tamir.simpleaddons.fabric.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the item entity's pickup delay and its private merge helpers. */
@Mixin(ItemEntity.class)
public interface ItemEntityAccessor {
    @Accessor("pickupDelay")
    int simpleaddons$getPickupDelay();

    /**
     * Invokers call the private helpers as they are, so vanilla's merge rules still decide.
     */
    @Invoker("isMergable")
    boolean simpleaddons$isMergable();

    @Invoker("tryToMerge")
    void simpleaddons$tryToMerge(ItemEntity other);
}

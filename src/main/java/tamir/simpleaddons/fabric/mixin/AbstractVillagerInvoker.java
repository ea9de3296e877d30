package tamir.simpleaddons.fabric.mixin;

import net.minecraft.world.entity.npc.villager.AbstractVillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code stopTrading} so a trade can be ended from outside. */
@Mixin(AbstractVillager.class)
public interface AbstractVillagerInvoker {
    /**
     * Runs vanilla's own private stopTrading, so its side effects apply as usual.
     */
    @Invoker("stopTrading")
    void simpleaddons$stopTrading();
}

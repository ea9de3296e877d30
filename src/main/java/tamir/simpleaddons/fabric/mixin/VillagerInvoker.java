/*
 * Lets other code make a villager recompute its trade prices for a given player, by casting a
 * Villager to this interface.
 */
package tamir.simpleaddons.fabric.mixin;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the villager's special-price recalculation for a player. */
@Mixin(Villager.class)
public interface VillagerInvoker {
    @Invoker("updateSpecialPrices")
    void simpleaddons$updateSpecialPrices(Player player);
}

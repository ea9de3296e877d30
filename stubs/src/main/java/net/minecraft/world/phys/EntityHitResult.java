// Stand-in for Minecraft's EntityHitResult: the entity a click hit.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public record EntityHitResult(Entity getEntity) {
}

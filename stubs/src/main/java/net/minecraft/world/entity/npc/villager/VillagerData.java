// Stand-in for Minecraft's VillagerData: profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/**
 * No villager type here, unlike Minecraft's record.
 */
public record VillagerData(Holder<VillagerProfession> profession, int level) {
    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> key) {
        return new VillagerData(VillagerProfession.holder(key), level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, Math.max(1, Math.min(5, level)));
    }
}

// Stand-in for Minecraft's Registries: the registry keys the add-on names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.Level;

/**
 * Only two registry keys, unlike Minecraft's Registries, which declares one per registry.
 */
public final class Registries {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Registry<VillagerProfession>> VILLAGER_PROFESSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_profession"));

    private Registries() {
    }
}

// Stand-in for Minecraft's VillagerProfession: the professions, by key, with their names.
package net.minecraft.world.entity.npc.villager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only eight professions here, each with just a name, where Minecraft's professions also carry
 * job-site and work-sound data and are looked up in a registry.
 */
public record VillagerProfession(Component name) {
    private static final Map<ResourceKey<VillagerProfession>, Holder<VillagerProfession>> ALL = new LinkedHashMap<>();

    public static final ResourceKey<VillagerProfession> NONE = key("none", "Villager");
    public static final ResourceKey<VillagerProfession> NITWIT = key("nitwit", "Nitwit");
    public static final ResourceKey<VillagerProfession> FARMER = key("farmer", "Farmer");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = key("librarian", "Librarian");
    public static final ResourceKey<VillagerProfession> FLETCHER = key("fletcher", "Fletcher");
    public static final ResourceKey<VillagerProfession> CLERIC = key("cleric", "Cleric");
    public static final ResourceKey<VillagerProfession> BUTCHER = key("butcher", "Butcher");
    public static final ResourceKey<VillagerProfession> TOOLSMITH = key("toolsmith", "Toolsmith");

    private static ResourceKey<VillagerProfession> key(String id, String name) {
        ResourceKey<VillagerProfession> k = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(id));
        ALL.put(k, new Holder<>(k, new VillagerProfession(Component.literal(name))));
        return k;
    }

    public static Holder<VillagerProfession> holder(ResourceKey<VillagerProfession> key) {
        Holder<VillagerProfession> h = ALL.get(key);
        if (h == null) throw new IllegalArgumentException("Unknown profession " + key.identifier());
        return h;
    }

    /** The key with that id path (farmer), or null. */
    public static ResourceKey<VillagerProfession> byName(String path) {
        for (ResourceKey<VillagerProfession> k : ALL.keySet()) if (k.identifier().path().equals(path)) return k;
        return null;
    }
}

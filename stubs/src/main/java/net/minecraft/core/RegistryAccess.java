// Stand-in for Minecraft's RegistryAccess: the world's view of the registries (all built in here).
package net.minecraft.core;

public final class RegistryAccess {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    private RegistryAccess() {
    }
}

// Stand-in for Minecraft's MenuType: a screen layout.
package net.minecraft.world.inventory;

public record MenuType<T extends AbstractContainerMenu>(int rows) {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(3);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(6);
}

// Stand-in for Minecraft's DataComponents: the item components the add-on reads or sets.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    /**
     * These are typed Object here; in Minecraft they carry their own value types, such as
     * CustomData and ItemEnchantments.
     */
    public static final DataComponentType<Object> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<Object> CUSTOM_MODEL_DATA = new DataComponentType<>("custom_model_data");
    public static final DataComponentType<Object> TRIM = new DataComponentType<>("trim");
    public static final DataComponentType<Object> PROFILE = new DataComponentType<>("profile");
    public static final DataComponentType<Object> ENCHANTMENTS = new DataComponentType<>("enchantments");

    private DataComponents() {
    }
}

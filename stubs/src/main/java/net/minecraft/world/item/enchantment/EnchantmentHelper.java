// Stand-in for Minecraft's EnchantmentHelper.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /**
     * Only checks for an ENCHANTMENTS component; Minecraft also counts stored enchantments and
     * ignores empty ones.
     */
    public static boolean hasAnyEnchantments(ItemStack stack) {
        return stack.has(DataComponents.ENCHANTMENTS);
    }
}

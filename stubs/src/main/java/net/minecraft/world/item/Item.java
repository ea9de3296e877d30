// Stand-in for Minecraft's Item: an item kind with its stack size and rarity.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;
    private final Rarity rarity;

    public Item(int maxStackSize, Rarity rarity) {
        this.maxStackSize = maxStackSize;
        this.rarity = rarity;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Rarity getRarity() {
        return rarity;
    }

    /** The English name, made from the id: golden_apple is "Golden Apple". */
    public Component getName() {
        String path = BuiltInRegistries.ITEM.getKey(this).path();
        StringBuilder b = new StringBuilder();
        for (String w : path.split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return Component.literal(b.toString());
    }
}

// Stand-in for the Paper API (io.papermc.paper.datacomponent.DataComponentTypes): the component the add-on reads.
package io.papermc.paper.datacomponent;

import org.bukkit.inventory.ItemRarity;

public final class DataComponentTypes {
    public static final DataComponentType<ItemRarity> RARITY = new DataComponentType<>();

    private DataComponentTypes() {
    }
}

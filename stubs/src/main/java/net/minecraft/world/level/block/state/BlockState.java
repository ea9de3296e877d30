// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final String block;
    private final Map<Property<?>, Comparable<?>> values;

    /**
     * Unlike Minecraft's shared states, equal states here are separate objects under ==.
     */
    public BlockState(String block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = new HashMap<>(values);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        return (T) values.get(property);
    }
}

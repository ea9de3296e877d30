// Stand-in for Minecraft's EntityTypeTest: picks entities of one type or class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** The entity as T, or null when it is not one. */
    T tryCast(B entity);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return e -> type.isInstance(e) ? type.cast(e) : null;
    }
}

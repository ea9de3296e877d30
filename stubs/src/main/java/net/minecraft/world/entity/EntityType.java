// Stand-in for Minecraft's EntityType: an entity kind that creates its entities.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public final class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final Class<T> type;
    private final float width;
    private final float height;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, Class<T> type, float width, float height) {
        this.factory = factory;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type, not yet added to the level. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public T tryCast(Entity entity) {
        return entity.getType() == this ? type.cast(entity) : null;
    }
}

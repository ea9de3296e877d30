// Stand-in for Minecraft's entity types: the ones the add-on and the stand-in host spawn.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/**
 * Only seven entity types are registered here, unlike Minecraft, which registers every entity kind
 * of the game.
 */
public final class EntityTypes {
    public static final EntityType<ItemEntity> ITEM = reg("item", new EntityType<>(ItemEntity::new, ItemEntity.class, 0.25f, 0.25f));
    public static final EntityType<Villager> VILLAGER = reg("villager", new EntityType<>(Villager::new, Villager.class, 0.6f, 1.95f));
    public static final EntityType<WanderingTrader> WANDERING_TRADER =
            reg("wandering_trader", new EntityType<>(WanderingTrader::new, WanderingTrader.class, 0.6f, 1.95f));
    public static final EntityType<Arrow> ARROW = reg("arrow", new EntityType<>(Arrow::new, Arrow.class, 0.5f, 0.5f));
    public static final EntityType<Zombie> ZOMBIE = reg("zombie", new EntityType<>(Zombie::new, Zombie.class, 0.6f, 1.95f));
    public static final EntityType<Cow> COW = reg("cow", new EntityType<>(Cow::new, Cow.class, 0.9f, 1.4f));
    public static final EntityType<ServerPlayer> PLAYER = reg("player", new EntityType<>(null, ServerPlayer.class, 0.6f, 1.8f));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> reg(String id, EntityType<T> type) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), type);
    }
}

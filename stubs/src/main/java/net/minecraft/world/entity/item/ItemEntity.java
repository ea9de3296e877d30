// Stand-in for Minecraft's ItemEntity: a dropped stack with age and pickup delay that merges with close, equal stacks.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /** Items despawn at this age (five minutes). */
    private static final int LIFETIME = 6000;
    private int age;
    private int pickupDelay;
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        // Every second a stack looks for equal stacks right next to it.
        if (tickCount % 20 == 0 && isMergable()) {
            for (ItemEntity other : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0.0, 0.5),
                    o -> o != this && o.isMergable())) {
                tryToMerge(other);
                if (isRemoved()) return;
            }
        }
        if (age >= LIFETIME) discard();
    }

    private boolean isMergable() {
        return isAlive() && pickupDelay != 32767 && age != -32768 && age < LIFETIME
                && item.getCount() < item.getMaxStackSize();
    }

    /** Moves the smaller of two equal stacks into the larger one while it fits. */
    private void tryToMerge(ItemEntity other) {
        ItemStack a = item;
        ItemStack b = other.item;
        if (!ItemStack.isSameItemSameComponents(a, b) || a.getCount() + b.getCount() > a.getMaxStackSize()) return;
        if (b.getCount() < a.getCount()) merge(this, other); else merge(other, this);
    }

    private static void merge(ItemEntity into, ItemEntity from) {
        into.item.grow(from.item.getCount());
        into.pickupDelay = Math.max(into.pickupDelay, from.pickupDelay);
        into.age = Math.min(into.age, from.age);
        from.item = ItemStack.EMPTY;
        from.discard();
    }
}

// Stand-in for Minecraft's HopperBlockEntity: five slots, a transfer cooldown, pulls item entities from above and pushes into a hopper below.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class HopperBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[5];
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    private void setCooldown(int ticks) {
        cooldownTime = ticks;
    }

    private boolean isOnCooldown() {
        return cooldownTime > 0;
    }

    /** The hopper's tick: count the cooldown down, then try to move items. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity be) {
        be.cooldownTime--;
        if (!be.isOnCooldown()) {
            be.setCooldown(0);
            tryMoveItems(level, pos, state, be, () -> suckInItems(level, be));
        }
    }

    private static boolean tryMoveItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity be,
                                        BooleanSupplier suck) {
        if (be.isOnCooldown() || !state.getValue(HopperBlock.ENABLED)) return false;
        boolean moved = false;
        if (!be.isEmpty()) moved = ejectItems(level, pos, be);
        if (!be.isFull()) moved |= suck.getAsBoolean();
        if (moved) {
            be.setCooldown(8);
            be.setChanged();
            return true;
        }
        return false;
    }

    private boolean isFull() {
        for (ItemStack s : items) if (s.isEmpty() || s.getCount() < s.getMaxStackSize()) return false;
        return true;
    }

    /** One item into the hopper below, if there is one with room. */
    private static boolean ejectItems(Level level, BlockPos pos, HopperBlockEntity be) {
        // Only a hopper directly below receives items in this stub; Minecraft pushes into whatever
        // container the hopper faces, sideways included.
        if (!(level.getBlockEntity(pos.below()) instanceof HopperBlockEntity below)) return false;
        for (int i = 0; i < be.items.length; i++) {
            if (be.items[i].isEmpty()) continue;
            ItemStack one = be.items[i].copyWithCount(1);
            // Unlike Minecraft, the receiving hopper gets no cooldown when its first item arrives.
            if (below.insert(one)) {
                be.items[i].shrink(1);
                if (be.items[i].isEmpty()) be.items[i] = ItemStack.EMPTY;
                return true;
            }
        }
        return false;
    }

    /** Item entities lying in the block above go into the hopper. */
    private static boolean suckInItems(Level level, HopperBlockEntity be) {
        BlockPos p = be.getBlockPos();
        boolean any = false;
        // Only item entities are pulled in here; Minecraft first tries to pull from a container
        // above.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(p.getX(), p.getY() + 1, p.getZ(), p.getX() + 1, p.getY() + 2, p.getZ() + 1), ItemEntity::isAlive)) {
            ItemStack stack = e.getItem();
            if (be.insert(stack)) {
                any = true;
                if (stack.isEmpty()) e.discard();
            }
        }
        return any;
    }

    private boolean insert(ItemStack stack) {
        int before = stack.getCount();
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                stack.setCount(0);
            } else if (ItemStack.isSameItemSameComponents(items[i], stack)) {
                int n = Math.min(stack.getCount(), items[i].getMaxStackSize() - items[i].getCount());
                items[i].grow(n);
                stack.shrink(n);
            }
        }
        return stack.getCount() < before;
    }

    @Override
    public String toString() {
        BlockPos p = getBlockPos();
        int n = 0;
        for (ItemStack s : items) n += s.getCount();
        return "hopper at " + p.getX() + " " + p.getY() + " " + p.getZ() + ": " + n + " items, cooldown " + cooldownTime;
    }
}

// Stand-in for Minecraft's AbstractContainerMenu: slots and the click rules of a screen.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    /**
     * Ignores menu type and container id here; Minecraft's menu keeps both.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 36 slots of the player's inventory, after the menu's own. */
    protected void addPlayerSlots(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i));
    }

    public ItemStack getCarried() {
        return carried;
    }

    /**
     * PICKUP swaps the cursor with the slot (right click: half or one item), QUICK_MOVE moves the
     * slot's stack through {@link #quickMoveStack}, PICKUP_ALL gathers equal items to the cursor,
     * QUICK_CRAFT drops the cursor's stack into the slot as a one-slot drag, THROW drops the slot.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        switch (input) {
            // No mayPickup or mayPlace check of the slot here, as Minecraft's click makes.
            case PICKUP -> {
                ItemStack inSlot = slot.getItem();
                if (carried.isEmpty()) {
                    if (inSlot.isEmpty()) return;
                    int n = button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount();
                    carried = inSlot.copyWithCount(n);
                    inSlot.shrink(n);
                    slot.set(inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
                } else if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int n = button == 1 ? 1 : carried.getCount();
                    n = Math.min(n, carried.getMaxStackSize() - inSlot.getCount());
                    slot.set(carried.copyWithCount(inSlot.getCount() + n));
                    carried.shrink(n);
                    if (carried.isEmpty()) carried = ItemStack.EMPTY;
                } else {
                    slot.set(carried);
                    carried = inSlot;
                }
            }
            case QUICK_MOVE -> quickMoveStack(player, slotIndex);
            case PICKUP_ALL -> {
                if (carried.isEmpty()) return;
                for (Slot s : slots) {
                    ItemStack st = s.getItem();
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    if (!st.isEmpty() && ItemStack.isSameItemSameComponents(st, carried) && canTakeItemForPickAll(carried, s)) {
                        int n = Math.min(st.getCount(), carried.getMaxStackSize() - carried.getCount());
                        carried.grow(n);
                        st.shrink(n);
                        if (st.isEmpty()) s.set(ItemStack.EMPTY);
                    }
                }
            }
            // A single click here, where Minecraft's drag spans start, add-slot and end clicks and
            // splits the stack over the slots.
            case QUICK_CRAFT -> {
                if (!carried.isEmpty() && canDragTo(slot) && !slot.hasItem()) {
                    slot.set(carried);
                    carried = ItemStack.EMPTY;
                }
            }
            // Throws the whole stack whatever the button; in Minecraft button 0 drops a single
            // item.
            case THROW -> {
                if (slot.hasItem()) {
                    player.drop(slot.getItem().copy(), false);
                    slot.set(ItemStack.EMPTY);
                }
            }
            // Other inputs, such as the hotbar swap, do nothing here.
            default -> {
            }
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public abstract boolean stillValid(Player player);

    /** Closing hands a stack left on the cursor back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack c = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(c) || !c.isEmpty()) player.drop(c, false);
        }
    }

    /** Moves a stack into the given slot range, into equal stacks first. */
    protected boolean moveItemStackTo(ItemStack stack, int from, int to) {
        int before = stack.getCount();
        Container target = slots.get(from).container;
        for (int i = from; i < to && !stack.isEmpty(); i++) {
            ItemStack s = slots.get(i).getItem();
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        for (int i = from; i < to && !stack.isEmpty(); i++) {
            if (!slots.get(i).hasItem()) {
                slots.get(i).set(stack.copy());
                stack.setCount(0);
            }
        }
        target.setChanged();
        return stack.getCount() < before;
    }
}

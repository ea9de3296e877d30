// Stand-in for Minecraft's ChestMenu: a chest's rows of slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int id, Inventory playerInventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        addPlayerSlots(playerInventory);
    }

    public Container getContainer() {
        return container;
    }

    /** Shift-click: chest to inventory or inventory to chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int chest = containerRows * 9;
        boolean moved = index < chest ? moveItemStackTo(stack, chest, slots.size()) : moveItemStackTo(stack, 0, chest);
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        return moved ? before : ItemStack.EMPTY;
    }

    /**
     * Always true in this stub; Minecraft asks the chest's container whether the player may still
     * use it.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}

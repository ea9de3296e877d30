// Stand-in for Minecraft's MerchantMenu: the vanilla trade screen (two payment slots and the result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MerchantMenu extends AbstractContainerMenu {
    private final AbstractVillager trader;

    public MerchantMenu(int id, Inventory inventory, AbstractVillager trader) {
        super(null, id);
        this.trader = trader;
        SimpleContainer payment = new SimpleContainer(3);
        for (int i = 0; i < 3; i++) addSlot(new Slot(payment, i));
        addPlayerSlots(inventory);
    }

    /**
     * Shift-click moves nothing in this stub; Minecraft moves the stack between the trade slots
     * and the inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.isAlive() && trader.getTradingPlayer() == player;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.closeTradeScreen();
    }
}

// Stand-in for the companion mod "schooleco": the /sell box, which sells what it holds when it closes.
package tamir.schooleco;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class SellBoxMenu extends ChestMenu {
    private final ServerPlayer owner;

    private SellBoxMenu(int id, Inventory inventory, ServerPlayer owner) {
        super(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3);
        this.owner = owner;
    }

    public static boolean open(ServerPlayer player) {
        return player.openMenu(new SimpleMenuProvider((id, inv, p) -> new SellBoxMenu(id, inv, player),
                Component.literal("Sell Box"))).isPresent();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < getContainer().getContainerSize(); i++) {
            ItemStack s = getContainer().getItem(i);
            if (s.isEmpty()) continue;
            long price = PriceManager.getPrice(s.getItem()) * s.getCount();
            SchoolEco.recordSale(owner, s.getHoverName().getString(), s.getCount(), price);
            getContainer().setItem(i, ItemStack.EMPTY);
        }
    }
}

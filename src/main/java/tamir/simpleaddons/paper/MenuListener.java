package tamir.simpleaddons.paper;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes clicks in the add-on's menus to their buttons, keeps items from being taken out of
 * them, tells a menu that it was closed, and repaints the open menus.
 */
final class MenuListener implements Listener {

    private final SimpleAddonsPlugin plugin;

    MenuListener(SimpleAddonsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Every fifth second: repaints the dynamic content of each open menu. */
    static void refreshOpen() {
        SimpleAddonsPlugin plugin = SimpleAddonsPlugin.get();
        if (plugin == null) return;
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof AddonMenu menu) {
                menu.periodicRefresh();
            }
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        try {
            if (!(event.getView().getTopInventory().getHolder() instanceof AddonMenu menu)) return;
            event.setCancelled(true);
            // Only a slot of the menu itself is a button; the player's own inventory below is not.
            int raw = event.getRawSlot();
            if (raw >= 0 && raw < event.getView().getTopInventory().getSize()) {
                menu.handleClick(raw, event.getClick());
            }
        } catch (Throwable t) {
            plugin.failOnce("menu click", t);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        try {
            if (event.getView().getTopInventory().getHolder() instanceof AddonMenu) event.setCancelled(true);
        } catch (Throwable t) {
            plugin.failOnce("menu drag", t);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        try {
            if (event.getView().getTopInventory().getHolder() instanceof AddonMenu menu) menu.closed();
        } catch (Throwable t) {
            plugin.failOnce("menu close", t);
        }
    }
}

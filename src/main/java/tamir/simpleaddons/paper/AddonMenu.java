package tamir.simpleaddons.paper;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Shared plumbing for every admin/player menu: a 54-slot chest inventory filled with a
 * filler item, the content slots inside the border, and a click-action map.
 */
abstract class AddonMenu implements InventoryHolder {

    /**
     * Six rows of nine. CONTENT_SLOTS leaves a one-slot border: 10 is row 1, column 1 (0-based),
     * and 43 is row 4, column 7.
     */
    static final int SIZE = 54;

    /** The slots menus place their content on (inside the border). */
    static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    interface ClickAction {
        void run(ClickType clickType);
    }

    protected final SimpleAddonsPlugin plugin;
    protected final Player viewer;
    private final Inventory inventory;
    /**
     * Keyed by raw slot. Only slots registered through button() have an entry, so a click anywhere
     * else does nothing.
     */
    private final Map<Integer, ClickAction> actions = new HashMap<>();

    protected AddonMenu(SimpleAddonsPlugin plugin, Player viewer, Component title) {
        this.plugin = plugin;
        this.viewer = viewer;
        // This menu is the inventory's holder, which is what handleClick compares against to tell
        // whether this menu is still showing.
        this.inventory = Bukkit.createInventory(this, SIZE, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    Player viewer() {
        return viewer;
    }

    /** Renders the menu and opens it for the viewer. */
    void open() {
        // Rendered before opening, so the viewer never sees an empty inventory.
        redraw();
        viewer.openInventory(inventory);
    }

    /** Clears and re-renders every slot. Keeps the inventory object identity. */
    final void redraw() {
        // Buttons from the previous render are dropped here, so only what draw() registers again
        // stays clickable.
        actions.clear();
        ItemStack filler = Texts.filler();
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, filler);
        }
        draw();
    }

    /** Implemented by each menu: place items and register buttons. */
    protected abstract void draw();

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    protected void button(int slot, ItemStack item, ClickAction action) {
        inventory.setItem(slot, item);
        actions.put(slot, action);
    }

    /** Runs the button action registered for the clicked slot, if any. */
    void handleClick(int rawSlot, ClickType clickType) {
        ClickAction action = actions.get(rawSlot);
        if (action == null) {
            return;
        }
        // The action runs later through plugin.sync, so the viewer may have closed or switched
        // menus before it runs.
        plugin.sync(() -> {
            // Only act if this menu is still the one showing.
            if (viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                return;
            }
            action.run(clickType);
        });
    }

    /** Hook for menus that repaint dynamic content while open. A no-op by default. */
    void periodicRefresh() {
    }

    /** Hook called when the menu closes. A no-op by default. */
    void closed() {
    }
}

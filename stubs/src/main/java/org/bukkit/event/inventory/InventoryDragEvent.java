// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryDragEvent).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent {
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}

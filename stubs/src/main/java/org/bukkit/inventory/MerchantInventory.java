// Stand-in for the Paper API (org.bukkit.inventory.MerchantInventory): the vanilla trade screen of a merchant.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class MerchantInventory extends Inventory {
    private final Merchant merchant;

    public MerchantInventory(Merchant merchant) {
        super(null, 3, Component.text("Villager trades"));
        this.merchant = merchant;
    }

    public Merchant getMerchant() { return merchant; }
}

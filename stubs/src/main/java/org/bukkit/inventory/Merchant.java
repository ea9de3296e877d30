// Stand-in for the Paper API (org.bukkit.inventory.Merchant): something with trade recipes.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Merchant {
    List<MerchantRecipe> getRecipes();
    MerchantRecipe getRecipe(int i);
    void setRecipe(int i, MerchantRecipe r);
    int getRecipeCount();
    boolean isTrading();
    HumanEntity getTrader();
}

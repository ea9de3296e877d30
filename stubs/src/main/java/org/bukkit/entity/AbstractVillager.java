// Stand-in for the Paper API (org.bukkit.entity.AbstractVillager): a trading mob with its recipes and current trader.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class AbstractVillager extends Mob implements Merchant {
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private HumanEntity trader;

    public AbstractVillager(Location at, EntityType type) {
        super(at, type);
    }

    @Override public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    @Override public MerchantRecipe getRecipe(int i) { return recipes.get(i); }
    @Override public void setRecipe(int i, MerchantRecipe r) { recipes.set(i, r); }
    @Override public int getRecipeCount() { return recipes.size(); }
    public void addRecipe(MerchantRecipe r) { recipes.add(r); }
    @Override public boolean isTrading() { return trader != null; }
    @Override public HumanEntity getTrader() { return trader; }

    /** The server-side trading mark (reached by reflection through getHandle, as on a real server). */
    public void setTradingPlayer(HumanEntity h) { trader = h; }
}

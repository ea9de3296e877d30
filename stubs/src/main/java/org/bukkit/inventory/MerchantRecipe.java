// Stand-in for the Paper API (org.bukkit.inventory.MerchantRecipe): one trade offer with its uses and price modifiers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private final int maxUses;
    private int uses;
    private boolean experienceReward = true;
    private int villagerExperience;
    private float priceMultiplier;
    /**
     * Demand, special price and ignoreDiscounts have no setters here, so they keep 0, 0 and false;
     * Paper lets plugins set them.
     */
    private int demand;
    private int specialPrice;
    private boolean ignoreDiscounts;

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier) {
        this.result = result.clone();
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getResult() { return result.clone(); }
    public List<ItemStack> getIngredients() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : ingredients) out.add(s.clone());
        return out;
    }
    public void addIngredient(ItemStack s) { ingredients.add(s.clone()); }
    public int getUses() { return uses; }
    public void setUses(int u) { uses = u; }
    public int getMaxUses() { return maxUses; }
    public boolean hasExperienceReward() { return experienceReward; }
    public int getVillagerExperience() { return villagerExperience; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public int getDemand() { return demand; }
    public int getSpecialPrice() { return specialPrice; }
    public boolean shouldIgnoreDiscounts() { return ignoreDiscounts; }
}

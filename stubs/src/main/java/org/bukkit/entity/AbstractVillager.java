// Stand-in for the Paper API (org.bukkit.entity.AbstractVillager): a trading mob with its recipes; its
// current trader is held by the server-side merchant behind it (getHandle), as on a real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class AbstractVillager extends Mob implements Merchant {
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private net.minecraft.world.entity.npc.villager.AbstractVillager handle;

    public AbstractVillager(Location at, EntityType type) {
        super(at, type);
    }

    @Override public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    @Override public MerchantRecipe getRecipe(int i) { return recipes.get(i); }
    @Override public void setRecipe(int i, MerchantRecipe r) { recipes.set(i, r); }
    @Override public int getRecipeCount() { return recipes.size(); }
    public void addRecipe(MerchantRecipe r) { recipes.add(r); }
    @Override public boolean isTrading() { return getHandle().isTrading(); }

    @Override
    public HumanEntity getTrader() {
        net.minecraft.world.entity.player.Player t = getHandle().getTradingPlayer();
        return t == null ? null : Bukkit.getPlayer(t.getUUID());
    }

    /** The game's merchant behind this one, made on first use in the world's level (the plugin marks its trading player by reflection). */
    @Override
    public net.minecraft.world.entity.npc.villager.AbstractVillager getHandle() {
        if (handle == null) {
            var level = getWorld().getHandle();
            handle = this instanceof WanderingTrader
                    ? new net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader(EntityTypes.WANDERING_TRADER, level)
                    : new net.minecraft.world.entity.npc.villager.Villager(EntityTypes.VILLAGER, level);
            handle.snapTo(getLocation().getX(), getLocation().getY(), getLocation().getZ(), 0f, 0f);
        }
        return handle;
    }

    /** The vanilla trade screen's mark (host side), kept on the handle. */
    public void setTradingPlayer(HumanEntity h) {
        getHandle().setTradingPlayer(h == null ? null : (net.minecraft.world.entity.player.Player) h.getHandle());
    }
}

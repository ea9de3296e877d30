// Stand-in for Minecraft's WanderingTrader.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    protected void updateTrades() {
        offers.addAll(net.minecraft.world.entity.npc.villager.VillagerTrades.wanderingOffers());
    }

    /**
     * Empty here; Minecraft's trader drops experience orbs for such trades.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
    }

    @Override
    protected Component getTradeTitle() {
        return Component.literal("Wandering Trader");
    }
}

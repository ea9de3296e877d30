// Stand-in for Minecraft's Villager: profession, level, experience and offers from the trade tables.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    /** Experience needed to reach levels 2 to 5. */
    private static final int[] NEXT_LEVEL_XP = {10, 70, 150, 250};
    private VillagerData data = new VillagerData(VillagerProfession.holder(VillagerProfession.NONE), 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return data;
    }

    /** A new profession brings its own offers. */
    public void setVillagerData(VillagerData d) {
        if (!d.profession().equals(data.profession())) offers = null;
        data = d;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    @Override
    protected void updateTrades() {
        ResourceKey<VillagerProfession> p = data.profession().key();
        for (int l = 1; l <= data.level(); l++) {
            VillagerTrades.forLevel(p, l).forEach(t -> offers.add(t.offer()));
        }
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        villagerXp += offer.getXp();
        int level = data.level();
        if (level < 5 && villagerXp >= NEXT_LEVEL_XP[level - 1]) {
            data = data.withLevel(level + 1);
            VillagerTrades.forLevel(data.profession().key(), level + 1).forEach(t -> getOffers().add(t.offer()));
        }
    }

    /** Every offer in stock again, as at the workstation. */
    public void restock() {
        getOffers().forEach(MerchantOffer::resetUses);
    }

    /** No reputation is kept here, so every player pays the base price. */
    private void updateSpecialPrices(Player player) {
        getOffers().forEach(o -> o.setSpecialPriceDiff(0));
    }

    @Override
    protected void stopTrading() {
        super.stopTrading();
        getOffers().forEach(o -> o.setSpecialPriceDiff(0));
    }

    @Override
    protected Component getTradeTitle() {
        return Component.empty().append(data.profession().value().name()).append(" - Level " + data.level());
    }
}

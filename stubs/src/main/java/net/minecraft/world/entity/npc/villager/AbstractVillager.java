// Stand-in for Minecraft's AbstractVillager: a merchant with offers and a trading player.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends Mob {
    private Player tradingPlayer;
    protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    /** The offers, made on first access. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    protected abstract void updateTrades();

    protected abstract void rewardTradeXp(MerchantOffer offer);

    /** A completed trade: one use of the offer and the villager's experience. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    protected void stopTrading() {
        setTradingPlayer(null);
    }

    protected abstract Component getTradeTitle();

    /** The vanilla trade screen, for a grown, awake villager with offers that nobody trades with. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        InteractionResult r = super.interact(player, hand);
        if (r != InteractionResult.PASS) return r;
        if (!isAlive() || isTrading() || isSleeping() || isBaby() || getOffers().isEmpty()) return InteractionResult.PASS;
        setTradingPlayer(player);
        ((net.minecraft.server.level.ServerPlayer) player).openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new MerchantMenu(id, inv, this), getTradeTitle()));
        return InteractionResult.SUCCESS;
    }

    /** Called by the vanilla trade screen when it closes. */
    public void closeTradeScreen() {
        stopTrading();
    }
}

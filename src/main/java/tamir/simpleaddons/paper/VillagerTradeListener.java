package tamir.simpleaddons.paper;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * Replaces the vanilla trade menu with the money trade screen: except for the eco keeper, a
 * player right-clicking a qualifying villager (or wandering trader, when enabled) opens
 * {@link MoneyTradeMenu} instead.
 *
 * <p>Vanilla merchant inventories that open anyway are cancelled and replaced by the money menu
 * one tick later.
 */
final class VillagerTradeListener implements Listener {
  private final SimpleAddonsPlugin plugin;

  /** Money screens keyed by villager, for redraws, closing and quit handling. */
  private final Map<UUID, MoneyTradeMenu> byVillager = new HashMap<>();

  /** Villagers whose profession level-up is waiting for their money screen to close, with the
   * dedupe set of villagers that already have one scheduled. */
  private final Set<UUID> pendingLevelUp = new HashSet<>();
  private final Set<UUID> levelUpScheduled = new HashSet<>();

  /** One-shot failure flag so a broken reflection only logs once. */
  private boolean tradingReflectionBroken;
  private Method setTradingPlayer;

  VillagerTradeListener(SimpleAddonsPlugin plugin) {
    this.plugin = plugin;
  }

  /** Gating shared by the interaction listeners. */
  private boolean qualifies(Player p, Entity target) {
    AddonConfig c = plugin.config();
    // Keepers and an economy that is not ready both leave the vanilla behaviour in place.
    if (!c.features.moneyOnlyVillagers || !plugin.ecoReady() || plugin.keeper().isKeeper(p.getUniqueId())) {
      return false;
    }
    if (p.getGameMode() == GameMode.SPECTATOR || !(target instanceof AbstractVillager v)
        || !v.isValid() || v.isDead()) {
      return false;
    }
    // Spawn eggs, name tags and leads keep their vanilla use on the villager.
    Material hand = p.getInventory().getItemInMainHand().getType();
    if (hand == Material.VILLAGER_SPAWN_EGG || hand == Material.NAME_TAG || hand == Material.LEAD) {
      return false;
    }
    if (v instanceof Villager vil) {
      Villager.Profession prof = vil.getProfession();
      if (Villager.Profession.NONE.equals(prof) || Villager.Profession.NITWIT.equals(prof)) {
        return false;
      }
      // Baby villagers and sleeping villagers keep vanilla handling.
      if (!vil.isAdult() || vil.isSleeping()) {
        return false;
      }
    } else if (v instanceof WanderingTrader) {
      if (!c.features.includeWanderingTraders) {
        return false;
      }
    } else {
      return false; // some other mob that happens to be an AbstractVillager -- leave it alone
    }
    if (v.getRecipeCount() == 0) {
      return false; // nothing to trade: leave the mob to its vanilla interactions
    }
    // Yield only to ANOTHER player already trading, not ourselves.
    MoneyTradeMenu open = byVillager.get(v.getUniqueId());
    if (open != null && !open.viewer().getUniqueId().equals(p.getUniqueId())) {
      return false;
    }
    // With no money screen open, a villager already in a vanilla trade is only taken over by that
    // same player.
    if (open == null && v.isTrading()) {
      HumanEntity trader = v.getTrader();
      if (trader == null || !trader.getUniqueId().equals(p.getUniqueId())) {
        return false;
      }
    }
    return true;
  }

  /**
   * HIGH with ignoreCancelled means a cancellation made at a lower priority by another plugin
   * stands, and no screen opens.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onInteract(PlayerInteractEntityEvent event) {
    try {
      Player p = event.getPlayer();
      if (!qualifies(p, event.getRightClicked())) {
        return;
      }
      event.setCancelled(true); // eligible villagers never fall through to vanilla handling
      // The event fires once per hand; both are cancelled, but only the main-hand one opens the
      // screen.
      if (event.getHand() != EquipmentSlot.HAND) {
        return; // already blocked; open only once per click
      }
      open(p, (AbstractVillager) event.getRightClicked());
    } catch (Throwable t) {
      plugin.failOnce("villager interact", t);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onInteractAt(PlayerInteractAtEntityEvent event) {
    // The positioned variant of the same click is blocked under the same gating.
    try {
      if (qualifies(event.getPlayer(), event.getRightClicked())) {
        event.setCancelled(true);
      }
    } catch (Throwable t) {
      plugin.failOnce("villager interact at", t);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onMerchantOpen(InventoryOpenEvent event) {
    // Safety net: reroute a vanilla merchant screen that opened anyway into the money one.
    try {
      // Once the trading reflection has failed, vanilla merchant screens are left alone.
      if (tradingReflectionBroken || !(event.getInventory() instanceof MerchantInventory mi)) {
        return;
      }
      if (!(mi.getMerchant() instanceof AbstractVillager v) || !(event.getPlayer() instanceof Player p)) {
        return;
      }
      if (!plugin.config().features.moneyOnlyVillagers || !plugin.ecoReady()
          || plugin.keeper().isKeeper(p.getUniqueId())) {
        return;
      }
      if (v instanceof WanderingTrader && !plugin.config().features.includeWanderingTraders) {
        return;
      }
      if (v instanceof Villager vil && (Villager.Profession.NONE.equals(vil.getProfession())
          || Villager.Profession.NITWIT.equals(vil.getProfession()))) {
        return;
      }
      event.setCancelled(true);
      // Clears the trading mark set for the cancelled vanilla screen, so the villager is not left
      // marked as trading with a screen that never opened.
      setTrading(v, null);
      // Open the money screen on the next tick, re-checking the gating.
      plugin.sync(() -> {
        if (p.isOnline() && qualifies(p, v)) {
          open(p, v);
        }
      });
    } catch (Throwable t) {
      plugin.failOnce("merchant open", t);
    }
  }

  private void open(Player p, AbstractVillager v) {
    MoneyTradeMenu menu = new MoneyTradeMenu(plugin, p, v);
    // Registering before opening makes qualifies treat this player as the villager's trader. A
    // replaced earlier screen then fails the remove(key, menu) check when it closes.
    byVillager.put(v.getUniqueId(), menu);
    setTrading(v, p);
    menu.open();
  }

  /** Sets or clears the trading player on the server-side entity via reflection; after the first
   * failure it logs once and stops trying. */
  private void setTrading(AbstractVillager v, Player p) {
    if (tradingReflectionBroken) {
      return;
    }
    try {
      // getHandle returns the server-side entity. The setTradingPlayer method is looked up once,
      // taking the first single-argument match, and cached.
      Object vh = v.getClass().getMethod("getHandle").invoke(v);
      Object ph = p == null ? null : p.getClass().getMethod("getHandle").invoke(p);
      Method m = setTradingPlayer;
      if (m == null) {
        for (Method candidate : vh.getClass().getMethods()) {
          if (candidate.getName().equals("setTradingPlayer") && candidate.getParameterCount() == 1) {
            m = candidate;
            break;
          }
        }
        if (m == null) {
          throw new NoSuchMethodException("setTradingPlayer");
        }
        setTradingPlayer = m;
      }
      // A null player clears the trading mark.
      m.invoke(vh, ph);
    } catch (Throwable t) {
      // The flag is never reset, so trading marks and the merchant-open reroute stay off for the
      // listener's lifetime.
      tradingReflectionBroken = true;
      plugin.log().warn("Could not mark villagers as trading (" + KeeperJoiner.describe(t) + ")"
          + "; money screens still work, the villager may keep wandering while one is open.");
    }
  }

  /** Called when a {@link MoneyTradeMenu} finishes closing. */
  void onMenuClosed(MoneyTradeMenu menu) {
    AbstractVillager v = menu.merchant();
    // The entry is removed only while it maps to this exact menu, so repeated close reports are
    // no-ops.
    if (!byVillager.remove(v.getUniqueId(), menu)) {
      return; // not the registered screen for this villager (already closed or replaced)
    }
    // A villager no longer valid is not touched.
    if (v.isValid()) {
      setTrading(v, null);
    }
    // A level-up deferred while the screen was open resumes now.
    if (v instanceof Villager vil && pendingLevelUp.contains(vil.getUniqueId())) {
      scheduleLevelUp(vil);
    }
  }

  /**
   * Marks a villager for a profession level-up. The upgrade is deferred until its money screen
   * closes, so the open screen is never torn down.
   */
  void markLevelUpPending(Villager v) {
    pendingLevelUp.add(v.getUniqueId());
    if (!byVillager.containsKey(v.getUniqueId())) {
      scheduleLevelUp(v);
    }
  }

  /** One delayed check per villager; skipped while a screen for it is open. */
  private void scheduleLevelUp(Villager v) {
    UUID id = v.getUniqueId();
    // At most one delayed task per villager at a time.
    if (!levelUpScheduled.add(id)) {
      return;
    }
    plugin.later(() -> {
      levelUpScheduled.remove(id);
      // The pending mark is kept; closing the screen calls scheduleLevelUp again.
      if (byVillager.containsKey(id)) {
        return; // still busy: the menu close reschedules
      }
      // Removing the mark here means an invalid villager's pending level-up is dropped.
      if (pendingLevelUp.remove(id) && v.isValid()) {
        if (VillagerOffers.shouldIncreaseLevel(v)) {
          v.increaseLevel(1);
        }
        // Regeneration for 200 ticks (10 s) is applied whether or not the level rose.
        v.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 0));
      }
    }, 40L); // 40 ticks
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    // Iterates a copy because onMenuClosed removes entries from the map.
    for (MoneyTradeMenu m : new ArrayList<>(byVillager.values())) {
      if (m.viewer().getUniqueId().equals(event.getPlayer().getUniqueId())) {
        // The inventory is not closed here; the player is leaving.
        onMenuClosed(m);
      }
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onVillagerDeath(EntityDeathEvent event) {
    // Fires for every entity death; ids without a screen are ignored by closeFor.
    closeFor(event.getEntity().getUniqueId());
  }

  /**
   * Closes the screen of a villager removed from the world, deferred to the next tick.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onVillagerRemoved(EntityRemoveFromWorldEvent event) {
    UUID id = event.getEntity().getUniqueId();
    if (byVillager.containsKey(id)) {
      // closeFor checks the map again when it runs, so a screen closed in the meantime is skipped.
      plugin.sync(() -> closeFor(id));
    }
  }

  /** Closes the money screen open on the given villager, if any. */
  private void closeFor(UUID villager) {
    MoneyTradeMenu m = byVillager.get(villager);
    if (m == null) {
      return;
    }
    m.viewer().closeInventory();
    // If closing the inventory also reports the close, this second call finds no mapping and
    // returns.
    onMenuClosed(m);
  }

  /** Sweep: drops screens the player no longer views and closes ones whose villager is gone,
   * in another world or more than 8 blocks away. */
  void validateOpen() {
    for (MoneyTradeMenu m : new ArrayList<>(byVillager.values())) {
      AbstractVillager v = m.merchant();
      Player p = m.viewer();
      // The screen counts as viewed only if the top inventory's holder is this same menu instance.
      boolean viewing = p.isOnline() && p.getOpenInventory().getTopInventory().getHolder() == m;
      if (!viewing) {
        onMenuClosed(m);
        continue;
      }
      if (!v.isValid() || v.isDead() || !v.getWorld().equals(p.getWorld())
          || v.getLocation().distanceSquared(p.getLocation()) > 64.0D) {
        p.closeInventory();
        onMenuClosed(m);
      }
    }
  }

  void refreshAll() {
    for (MoneyTradeMenu m : new ArrayList<>(byVillager.values())) {
      m.redraw();
    }
  }

  /** After a config change, closes screens the features no longer allow and redraws the rest. */
  void onConfigChanged() {
    AddonConfig c = plugin.config();
    for (MoneyTradeMenu m : new ArrayList<>(byVillager.values())) {
      // A screen whose feature was switched off is closed; the rest are redrawn with the new
      // settings.
      if (!c.features.moneyOnlyVillagers
          || (m.merchant() instanceof WanderingTrader && !c.features.includeWanderingTraders)) {
        m.viewer().closeInventory();
        onMenuClosed(m);
      } else {
        m.redraw();
      }
    }
  }

  /** Teardown: closes every open screen and releases every villager. */
  void closeAll() {
    List<MoneyTradeMenu> all = new ArrayList<>(byVillager.values());
    for (MoneyTradeMenu m : all) {
      m.viewer().closeInventory();
      onMenuClosed(m);
    }
    // Clears anything left in the map once every close has been reported.
    byVillager.clear();
  }

  int openScreens() {
    return byVillager.size();
  }
}

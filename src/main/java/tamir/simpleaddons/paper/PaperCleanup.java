package tamir.simpleaddons.paper;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.optimize.CleanupPolicy;
import tamir.simpleaddons.core.optimize.CleanupReport;

/**
 * Cleanup handlers: they walk loaded worlds, build candidates for dropped items
 * and arrows, run {@link CleanupPolicy}, apply the verdict and publish a report.
 * The decision logic itself lives in {@link CleanupPolicy}.
 */
final class PaperCleanup {
    private final SimpleAddonsPlugin plugin;

    PaperCleanup(SimpleAddonsPlugin plugin) { this.plugin = plugin; }

    /** Called once per auto-timer tick; runs when the interval has elapsed. */
    void autoTick(long now) {
        // Automatic runs always remove and never run as dry runs.
        if (plugin.optimizer().autoCleanupDue(now)) run(false, "auto");
    }

    /** Run a cleanup pass. {@code dryRun} reports without removing anything. */
    CleanupReport run(boolean dryRun, String trigger) {
        AddonConfig.Cleanup c = plugin.config().optimizer.cleanup;
        // The keep list is copied into a set for lookups.
        Set<String> keep = new HashSet<>(c.keepItems);
        CleanupReport.Builder b = new CleanupReport.Builder();
        for (World w : Bukkit.getWorlds()) {
            // Keeper players are left out, so they never count as nearby and never keep entities
            // from removal.
            List<Location> real = new ArrayList<>();
            for (Player p : w.getPlayers()) {
                // Keeper players do not count as nearby players.
                if (!plugin.keeper().isKeeper(p.getUniqueId())) real.add(p.getLocation());
            }
            // Dropped items.
            for (Item item : w.getEntitiesByClass(Item.class)) {
                if (!item.isValid()) continue;
                ItemStack stack = item.getItemStack();
                // A pickup delay at or above 32767, or an unlimited lifetime, marks the item as
                // special for the policy.
                boolean special = item.getPickupDelay() >= 32767 || item.isUnlimitedLifetime();
                CleanupPolicy.Decision d = CleanupPolicy.decide(new CleanupPolicy.ItemCandidate(
                        stack.getType().getKey().toString(), item.getTicksLived(),
                        important(stack), special, nearestSq(real, item)), c, keep);
                if (d == CleanupPolicy.Decision.REMOVE) {
                    b.removedItem(stack.getAmount());
                    // A dry run counts removals exactly like a real run but leaves the entity in
                    // place.
                    if (!dryRun) item.remove();
                } else {
                    b.kept(d);
                }
            }
            // Arrows.
            for (AbstractArrow arrow : w.getEntitiesByClass(AbstractArrow.class)) {
                if (!arrow.isValid()) continue;
                CleanupPolicy.Decision d = CleanupPolicy.decide(new CleanupPolicy.ArrowCandidate(
                        arrow.getType().getKey().toString(), arrow.isInBlock(), arrow.getLifetimeTicks(),
                        arrow.customName() != null, nearestSq(real, arrow)), c);
                if (d == CleanupPolicy.Decision.REMOVE) {
                    b.removedArrow();
                    if (!dryRun) arrow.remove();
                } else {
                    b.kept(d);
                }
            }
        }
        CleanupReport report = b.build(System.currentTimeMillis(), dryRun, trigger);
        // Every report is handed on, including dry runs.
        plugin.optimizer().onCleanup(report);
        return report;
    }

    private static double nearestSq(List<Location> players, Entity e) {
        // Distances are squared. When no non-keeper player is in the world, Double.MAX_VALUE is
        // returned as the distance.
        double best = Double.MAX_VALUE;
        Location l = e.getLocation();
        for (Location p : players) best = Math.min(best, p.distanceSquared(l));
        return best;
    }

    /**
     * Conservative importance check: anything unusual about the stack protects it.
     * On read failure this reports <strong>important</strong>, so a failed lookup
     * never lets an item be deleted.
     */
    static boolean important(ItemStack stack) {
        try {
            if (!stack.getEnchantments().isEmpty()) return true;
            ItemRarity rarity = stack.getData(DataComponentTypes.RARITY);
            if (rarity != null && rarity != ItemRarity.COMMON) return true;
            // Without meta, only the enchantment and rarity checks above can protect the stack.
            if (!stack.hasItemMeta()) return false;
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) return false;
            if (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants()) return true;
            if (meta instanceof EnchantmentStorageMeta esm && esm.hasStoredEnchants()) return true;
            if (meta.hasCustomModelDataComponent()) return true;
            // Any persistent data means some plugin wrote something to the item.
            return !meta.getPersistentDataContainer().isEmpty();
        } catch (Throwable t) {
            // Any failure while reading the stack makes it count as important.
            return true; // unknown cannot be deleted
        }
    }
}

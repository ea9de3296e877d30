/*
 * Applies the optimizer's current ActionPlan to every loaded world, treating each applyPlan call
 * as one second and each onTick call as one game tick. applyPlan rotates the per-chunk redstone
 * counters, then lowers or restores simulation and view distances, toggles awareness of
 * unprotected mobs, and every five seconds or more merges nearby item stacks. onRedstone counts
 * activations per chunk into the current-second map, and holds power changes past a per-tick
 * budget while the plan asks for it. Distance baselines are kept per world UID, and throttled mobs
 * carry AI_TAG, so restoreAll and the load and startup paths can undo both.
 */
package tamir.simpleaddons.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.optimize.ActionPlan;

/**
 * The server optimizer, Paper edition.
 *
 * Applies the current action plan: it changes the simulation and view distance
 * per world, merges close item stacks, throttles simple mob AI through
 * Mob#setAware, and throttles redstone hotspot chunks through BlockRedstoneEvent.
 *
 * Protected mobs are left alone: named, riding or ridden, targeting something,
 * tamed, leashed, villagers, raiders, bosses, excluded types, and mobs close to
 * a player. Throttled mobs carry a scoreboard tag so they can be released later.
 */
final class PaperOptimizer implements Listener {
    /**
     * Scoreboard tags are saved with the entity, so this marker survives restarts and chunk
     * unloads; restoreTaggedMobs and onEntitiesLoad rely on that.
     */
    static final String AI_TAG = "simpleaddons_ai";

    private final SimpleAddonsPlugin plugin;
    /**
     * Volatile so the event handlers read the latest plan written by applyPlan, onConfigChanged or
     * restoreAll.
     */
    private volatile ActionPlan plan = ActionPlan.VANILLA;
    /**
     * Counts applyPlan calls; it drives each mob's slot in the AI rotation.
     */
    private long seconds;
    private long lastMergeAt;
    private long merges;
    private long throttledRedstone;
    /**
     * Keyed by world UID: the distance before optimization, and the distance this class last set,
     * used to detect outside changes.
     */
    private final Map<UUID, Integer> originalSimulation = new HashMap<>();
    private final Map<UUID, Integer> appliedSimulation = new HashMap<>();
    private final Map<UUID, Integer> originalView = new HashMap<>();
    private final Map<UUID, Integer> appliedView = new HashMap<>();
    /**
     * Swapped once per applyPlan call: writes go to redstoneCurrent and reads to
     * redstoneLastSecond, so the latter is a finished second that is no longer written.
     */
    private Map<UUID, Map<Long, Integer>> redstoneCurrent = new HashMap<>();
    private Map<UUID, Map<Long, Integer>> redstoneLastSecond = new HashMap<>();
    /**
     * Per-chunk counts for the current game tick, compared against the throttle budget.
     */
    private final Map<UUID, Map<Long, Integer>> redstoneThisTick = new HashMap<>();

    PaperOptimizer(SimpleAddonsPlugin plugin) {
        this.plugin = plugin;
    }

    void onTick(long tick) {
        // BlockRedstoneEvent runs in the middle of a tick; this keeps the budget
        // per game tick.
        if (!redstoneThisTick.isEmpty()) redstoneThisTick.clear();
    }

    void onConfigChanged() {
        AddonConfig cfg = plugin.config();
        // Put back changed distances and mob AI when optimization is turned off.
        if (!cfg.features.serverOptimization) restoreAll();
        // Read after restoreAll, so the VANILLA plan that restoreAll sets is replaced by the
        // optimizer's current plan.
        plan = plugin.optimizer().plan();
    }

    void applyPlan(long now) {
        seconds++;
        // The old current map becomes the snapshot and a fresh map starts collecting, so no counts
        // are copied or cleared.
        redstoneLastSecond = redstoneCurrent;
        redstoneCurrent = new HashMap<>();

        ActionPlan p = plugin.optimizer().plan();
        plan = p;
        AddonConfig cfg = plugin.config();

        applyDistances(p, cfg);
        applyAi(p);
        // now is compared in milliseconds against 5000, so merging runs at most once per five
        // seconds however often applyPlan is called.
        if (p.mergeItems() && now - lastMergeAt >= 5000L) {
            lastMergeAt = now;
            mergeItems(p);
        }
    }

    /**
     * Lowers or restores the simulation and view distance of each world. If the
     * distance was changed by someone else since it was applied, that value
     * becomes the new original and is not overwritten on restore.
     */
    private void applyDistances(ActionPlan p, AddonConfig cfg) {
        for (World w : Bukkit.getWorlds()) {
            UUID id = w.getUID();

            int sim = w.getSimulationDistance();
            if (p.simulationDistanceSteps() > 0) {
                Integer applied = appliedSimulation.get(id);
                // A recorded applied value that no longer matches the world means another change
                // happened, so the live distance becomes the new baseline.
                if (!originalSimulation.containsKey(id)
                        || (applied != null && sim != applied)) {
                    originalSimulation.put(id, sim);
                }
                int original = originalSimulation.get(id);
                // With original 10, two steps, a step of 2 and minimum 4, target is min(10, max(4,
                // 6)) = 6; with four steps, 10 - 8 = 2 is raised to 4, and the outer min keeps it
                // from ever going above the original.
                int target = Math.min(original, Math.max(cfg.optimizer.chunk.minSimulationDistance,
                        original - p.simulationDistanceSteps()
                                * cfg.optimizer.chunk.simulationDistanceStep));
                if (target != sim) {
                    w.setSimulationDistance(target);
                    plugin.log().info("Chunk Optimizer: " + w.getName() + " simulation distance "
                            + sim + " -> " + target + " (was " + original + " before optimization).");
                }
                appliedSimulation.put(id, target);
            } else if (originalSimulation.containsKey(id)) {
                Integer applied = appliedSimulation.remove(id);
                int original = originalSimulation.remove(id);
                // Restores only if the world still shows the distance this class set; a value
                // changed by someone else is left in place, though the records are dropped either
                // way.
                if (applied == null || sim == applied) {
                    w.setSimulationDistance(original);
                    plugin.log().info("Chunk Optimizer: " + w.getName()
                            + " simulation distance restored to " + original + ".");
                }
            }

            int view = w.getViewDistance();
            if (p.viewDistanceSteps() > 0) {
                Integer applied = appliedView.get(id);
                if (!originalView.containsKey(id)
                        || (applied != null && view != applied)) {
                    originalView.put(id, view);
                }
                int original = originalView.get(id);
                int target = Math.min(original, Math.max(cfg.optimizer.network.minViewDistance,
                        original - p.viewDistanceSteps() * cfg.optimizer.network.viewDistanceStep));
                if (target != view) {
                    w.setViewDistance(target);
                    plugin.log().info("Network Optimizer: " + w.getName() + " view distance "
                            + view + " -> " + target + " (was " + original + " before optimization).");
                }
                appliedView.put(id, target);
            } else if (originalView.containsKey(id)) {
                Integer applied = appliedView.remove(id);
                int original = originalView.remove(id);
                if (applied == null || view == applied) {
                    w.setViewDistance(original);
                    plugin.log().info("Network Optimizer: " + w.getName()
                            + " view distance restored to " + original + ".");
                }
            }
        }
    }

    private void applyAi(ActionPlan p) {
        for (World w : Bukkit.getWorlds()) {
            List<Location> players = new ArrayList<>();
            for (Player pl : w.getPlayers()) {
                if (!plugin.keeper().isKeeper(pl.getUniqueId())) {
                    players.add(pl.getLocation());
                }
            }
            // Squared once so isProtected can compare distanceSquared and skip square roots.
            double r2 = p.aiProtectionRadius() * p.aiProtectionRadius();

            for (Mob mob : w.getEntitiesByClass(Mob.class)) {
                boolean tagged = mob.getScoreboardTags().contains(AI_TAG);
                if (!p.throttleAi()) {
                    if (tagged) release(mob);
                    continue;
                }
                // A mob made unaware by something else is left untouched, so it is neither tagged
                // nor later woken by release.
                if (!tagged && !mob.isAware()) continue;
                if (isProtected(mob, p, players, r2)) {
                    if (tagged) release(mob);
                    continue;
                }
                // Each mob gets a slot of its own within the run-every window.
                boolean runThisSecond = Math.floorMod(seconds + mob.getEntityId(), p.aiRunEvery()) == 0;
                if (!tagged) mob.addScoreboardTag(AI_TAG);
                // Writes awareness only when it changes.
                if (mob.isAware() != runThisSecond) mob.setAware(runThisSecond);
            }
        }
    }

    private boolean isProtected(Mob m, ActionPlan p, List<Location> players, double r2) {
        if (m.customName() != null || m.isInsideVehicle() || !m.getPassengers().isEmpty()
                || m.getTarget() != null) {
            return true;
        }
        if (m instanceof Tameable t && t.isTamed()) return true;
        if (m.isLeashed()) return true;
        if (m instanceof AbstractVillager || m instanceof Raider || m instanceof Boss) return true;
        // Compares the namespaced key string of the type, so excluded entries must be written in
        // that form.
        if (p.aiExcludedTypes().contains(m.getType().getKey().toString())) return true;
        Location l = m.getLocation();
        for (Location pl : players) {
            // Players that plugin.keeper() marks as keepers were left out of this list, so they do
            // not shield nearby mobs.
            if (pl.distanceSquared(l) <= r2) return true;
        }
        return false;
    }

    /**
     * Clears the tag and makes the mob aware again.
     */
    private static void release(Mob mob) {
        mob.removeScoreboardTag(AI_TAG);
        mob.setAware(true);
    }

    /** Frees mobs still left with the tag by a previous run. */
    void restoreTaggedMobs() {
        int n = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Mob mob : w.getEntitiesByClass(Mob.class)) {
                if (mob.getScoreboardTags().contains(AI_TAG)) {
                    release(mob);
                    n++;
                }
            }
        }
        if (n > 0) plugin.log().info("Restored AI of " + n + " mobs left throttled by a previous run.");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // While AI is throttled, applyAi decides about tagged mobs itself; otherwise mobs loading
        // in with the tag are woken at once.
        if (plan.throttleAi()) return;
        for (Entity e : event.getEntities()) {
            if (e instanceof Mob mob && mob.getScoreboardTags().contains(AI_TAG)) {
                release(mob);
            }
        }
    }

    /** Merges close item stacks that are similar. */
    private void mergeItems(ActionPlan p) {
        double r = p.mergeRadius();
        for (World w : Bukkit.getWorlds()) {
            // At most 400 item entities are examined per world per merge, bounding the cost when a
            // world holds many items.
            int budget = 400;
            for (Item a : w.getEntitiesByClass(Item.class)) {
                if (budget-- <= 0) break;
                if (!mergeable(a)) continue;
                ItemStack sa = a.getItemStack();
                int max = sa.getMaxStackSize();
                // Full stacks are skipped as receivers.
                if (sa.getAmount() >= max) continue;
                // The search box is half as tall as it is wide.
                for (Entity near : a.getNearbyEntities(r, r / 2, r)) {
                    if (!(near instanceof Item b) || b == a || !mergeable(b)) continue;
                    ItemStack sb = b.getItemStack();
                    if (!sa.isSimilar(sb)) continue;
                    // With max 64, a stack of 50 and a neighbour of 30, move is 14: a becomes 64,
                    // b keeps 16, and the full check below ends the search.
                    int move = Math.min(max - sa.getAmount(), sb.getAmount());
                    if (move <= 0) break;
                    sa.setAmount(sa.getAmount() + move);
                    a.setItemStack(sa);
                    // Takes the larger pickup delay so merging never makes items collectible
                    // sooner.
                    a.setPickupDelay(Math.max(a.getPickupDelay(), b.getPickupDelay()));
                    if (sb.getAmount() - move <= 0) {
                        b.remove();
                    } else {
                        sb.setAmount(sb.getAmount() - move);
                        b.setItemStack(sb);
                    }
                    merges++;
                    if (sa.getAmount() >= max) break;
                }
            }
        }
    }

    private static boolean mergeable(Item i) {
        // Excludes items with pickup delay 32767, items with unlimited lifetime and unstackable
        // items, so these are neither sources nor targets.
        return i.isValid() && i.getPickupDelay() < 32767
                && !i.isUnlimitedLifetime() && i.getItemStack().getMaxStackSize() > 1;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRedstone(BlockRedstoneEvent event) {
        AddonConfig cfg = plugin.config();
        if (!cfg.features.serverOptimization || !cfg.optimizer.moduleEnabled("redstone")) return;

        Block b = event.getBlock();
        UUID world = b.getWorld().getUID();
        // Block coordinates shifted right by 4 give chunk coordinates, so block x 37 falls in
        // chunk x 2.
        long key = Chunk.getChunkKey(b.getX() >> 4, b.getZ() >> 4);
        // Counted before the throttle check, so per-second statistics exist even when throttling
        // is off.
        redstoneCurrent.computeIfAbsent(world, k -> new HashMap<>()).merge(key, 1, Integer::sum);

        ActionPlan p = plan; // single read of the volatile plan
        if (!p.redstoneThrottle()) return;
        // A hotspot limit of 2000 per second gives 100 per tick; 600 gives 30, which is raised to
        // the floor of 50.
        int budget = Math.max(50, p.redstoneHotspotPerSecond() / 20);
        int n = redstoneThisTick.computeIfAbsent(world, k -> new HashMap<>())
                .merge(key, 1, Integer::sum);
        // Only events that change power are held; events over the budget that leave the level as
        // it was are let through unchanged.
        if (n > budget && event.getNewCurrent() != event.getOldCurrent()) {
            // Keep the old power level instead of applying the change.
            event.setNewCurrent(event.getOldCurrent());
            throttledRedstone++;
        }
    }

    /**
     * Returns the live snapshot map, which applyPlan replaces on its next call rather than
     * modifying.
     */
    Map<UUID, Map<Long, Integer>> redstoneLastSecond() {
        return redstoneLastSecond;
    }

    /**
     * Activations in the chunk during the last finished second, or 0 for worlds or chunks with no
     * record.
     */
    int redstonePerSecond(Chunk chunk) {
        Map<Long, Integer> m = redstoneLastSecond.get(chunk.getWorld().getUID());
        return m == null ? 0
                : m.getOrDefault(Chunk.getChunkKey(chunk.getX(), chunk.getZ()), 0);
    }

    /** Puts back the changed distances and mob AI. */
    void restoreAll() {
        // Set before the mob pass so onEntitiesLoad reads this plan for chunks loading afterwards.
        plan = ActionPlan.VANILLA;
        // Passes the VANILLA plan, so worlds with stored baselines are restored where their step
        // counts are zero.
        applyDistances(ActionPlan.VANILLA, plugin.config());
        for (World w : Bukkit.getWorlds()) {
            for (Mob mob : w.getEntitiesByClass(Mob.class)) {
                if (mob.getScoreboardTags().contains(AI_TAG)) release(mob);
            }
        }
        // Drop the per-tick redstone counts.
        redstoneThisTick.clear();
    }

    /**
     * Fixed advisory text about Paper hopper settings; nothing here changes hopper behaviour.
     */
    String hopperNote() {
        return "Idle-hopper backoff needs the Fabric build. On Paper, hopper-heavy "
                + "chunks are reported; set hopper.cooldown-when-full: true and "
                + "hopper.disable-move-event: true in paper-world-defaults.yml.";
    }

    /**
     * Count of individual stack-to-stack transfers since construction, not of removed item
     * entities.
     */
    long merges() {
        return merges;
    }

    long throttledRedstone() {
        return throttledRedstone;
    }
}

/*
 * Turns the core optimizer's decisions into live server changes and feeds server measurements back
 * to it. onTick drives the TPS meter, the global TICK counter and the per-tick redstone reset.
 * everySecond is the main loop: it builds a performance sample from tick rate, tick time, memory,
 * CPU load and addon time, plus the chunk totals cached by the last scan. It hands the sample to
 * the core optimizer, reads back the plan, and publishes that plan to PLAN and RedstoneCounter. It
 * then applies simulation and view distances, merges items every five seconds, scans chunks on the
 * configured interval, and runs automatic cleanup when due. The original and applied distance
 * fields persist across calls so that a reduced distance can be put back later.
 */
package tamir.simpleaddons.fabric.optimize;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.entity.EntityTypeTest;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.optimize.ActionPlan;
import tamir.simpleaddons.core.optimize.ChunkStat;
import tamir.simpleaddons.core.optimize.CleanupPolicy;
import tamir.simpleaddons.core.optimize.CleanupReport;
import tamir.simpleaddons.core.optimize.PerformanceSample;
import tamir.simpleaddons.core.optimize.TpsMeter;
import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.KeeperFlag;
import tamir.simpleaddons.fabric.mixin.AbstractArrowAccessor;
import tamir.simpleaddons.fabric.mixin.ItemEntityAccessor;

/**
 * Server-side optimizer work for Fabric. The decisions come from the core
 * optimizer; this class turns them into action: reading tick time and memory,
 * scanning chunks, merging items, adjusting distances, counting redstone,
 * restoring the original settings, and running cleanup.
 */
public final class FabricOptimizer {

    /** Effective plan, published for mixins. */
    public static volatile ActionPlan PLAN = ActionPlan.VANILLA;
    /** Monotonic server tick counter. */
    public static volatile long TICK;
    /** Total hopper transfers skipped by backoff. */
    public static long HOPPER_BACKOFFS;

    /**
     * Supplies the live config, the core optimizer, logging and message delivery for every step
     * below.
     */
    private final FabricAddon addon;
    private final TpsMeter meter = new TpsMeter();

    /**
     * Filled by addAddonNanos during ticks and averaged, then zeroed, once per everySecond call,
     * so each average covers roughly one second of ticks.
     */
    private long addonNanos;
    private int addonTicks;
    private double addonMsPerTick;

    /**
     * Starts at 0, so the first everySecond call whose now is at least one scan interval runs a
     * scan at once.
     */
    private long lastScanAt;

    private long lastMergeAt;
    /**
     * Stay -1 until the first scan finishes, so samples built before then report unknown counts
     * rather than zero.
     */
    private int lastEntities = -1, lastItems = -1, lastHoppers = -1, lastLoadedChunks = -1;

    /**
     * The original value is the distance in force before any reduction, and the applied value is
     * the distance last set here. When the live distance no longer matches the applied value,
     * something else changed it, and that value becomes the new baseline.
     */
    private Integer originalSimulation;
    private Integer appliedSimulation;
    private Integer originalView;
    private Integer appliedView;

    private long merges;

    public FabricOptimizer(FabricAddon addon) {
        this.addon = addon;
    }

    public void onStart(MinecraftServer server) {
        onConfig(addon.config());
    }

    public void onConfig(AddonConfig config) {
        // Publishes the plan right away on config reload, instead of waiting up to a second for
        // the next main loop.
        PLAN = addon.optimizer.plan();
        // redstone counting only runs when the redstone module is enabled
        RedstoneCounter.enabled = config.features.serverOptimization
            && config.optimizer.moduleEnabled("redstone");
        applyRedstonePlan(PLAN);
    }

    public void onTick(MinecraftServer server, long nanoTime) {
        meter.onTick(nanoTime);
        // TICK is a plain increment on a volatile field, so only this tick thread should write it.
        TICK++;
        // Clears the per-chunk throttle counts so each tick's redstone budget starts from zero.
        RedstoneCounter.onTick();
    }

    /** Time the addon spent in this tick. */
    public void addAddonNanos(long nanos) {
        addonNanos += nanos;
        addonTicks++;
    }

    public double addonMsPerTick() { return addonMsPerTick; }

    public long merges() { return merges; }

    /** ~1 Hz main loop. */
    public void everySecond(MinecraftServer server, long now) {
        AddonConfig cfg = addon.config();
        long nowNanos = System.nanoTime();
        float tickrate = server.tickRateManager().tickrate();
        // Sprinting or a frozen or stepped tick rate makes tick intervals meaningless, so TPS is
        // reported as NaN instead of a misleading number.
        boolean distorted = server.tickRateManager().isSprinting()
            || !server.tickRateManager().runsNormally();
        double tps5 = distorted ? Double.NaN : meter.tps(5, nowNanos, tickrate);
        double tps10 = distorted ? Double.NaN : meter.tps(10, nowNanos, tickrate);
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        double cpu = -1;
        if (ManagementFactory.getOperatingSystemMXBean()
            instanceof com.sun.management.OperatingSystemMXBean os) {
            double v = os.getProcessCpuLoad();
            // The platform bean returns a negative load when it cannot measure it; -1 marks the
            // value as unknown in the sample.
            cpu = v < 0 ? -1 : v;
        }
        // Example: 30,000,000 ns spread over 20 ticks gives 30 / 20 = 1.5 ms per tick. With no
        // ticks recorded, the result is 0 rather than a division by zero.
        addonMsPerTick = addonTicks == 0 ? 0 : addonNanos / 1_000_000.0 / addonTicks;
        addonNanos = 0;
        addonTicks = 0;

        // Rotates before any scan below, so a scan in this call reads the second that just ended.
        RedstoneCounter.rotateSecond();

        int realPlayers = realPlayers(server).size();
        if (cfg.optimizer.monitor.enabled || cfg.features.serverOptimization) {
            // The entity, item, hopper and chunk counts come from the most recent scan. They can
            // be up to one scan interval old, or -1 before the first scan.
            PerformanceSample sample = new PerformanceSample(now, tps5, mspt, usedMb, maxMb, cpu,
                realPlayers, lastEntities, lastLoadedChunks, lastItems, lastHoppers,
                addon.optimizer.level().number(), addonMsPerTick);
            addon.optimizer.onSample(sample, tps10);
        }

        // Read after onSample so the distances, merging and cleanup below act on the plan that
        // this sample produced.
        ActionPlan plan = addon.optimizer.plan();
        PLAN = plan;
        applyRedstonePlan(plan);
        applyDistances(server, plan, cfg);
        // Merging runs at most once every 5000 ms, whatever the main loop's rate.
        if (plan.mergeItems() && now - lastMergeAt >= 5000) { lastMergeAt = now; mergeItems(server, plan); }

        if (now - lastScanAt >= cfg.optimizer.monitor.scanIntervalSeconds * 1000L) {
            lastScanAt = now;
            scan(server, cfg, now);
        }

        if (addon.optimizer.autoCleanupDue(now)) runCleanup(server, false, "auto");

        for (String m : addon.optimizer.drainStaffMessages()) addon.sendToAdmins("§e" + m);
        for (String m : addon.optimizer.drainPublicMessages()) addon.broadcast("§a" + m);
    }

    private void applyRedstonePlan(ActionPlan plan) {
        RedstoneCounter.throttle = plan.redstoneThrottle();
        // Spreads the per-second hotspot limit over 20 ticks, with a floor of 50. For example,
        // 2000 per second gives 100 per tick, while 600 per second gives 30, which is raised to
        // 50.
        RedstoneCounter.perTickBudget = Math.max(50, plan.redstoneHotspotPerSecond() / 20);
    }

    private void applyDistances(MinecraftServer server, ActionPlan plan, AddonConfig cfg) {
        PlayerList list = server.getPlayerList();
        int sim = list.getSimulationDistance();
        if (plan.simulationDistanceSteps() > 0) {
            // Example: the original is 10 and the applied value is 8, then someone sets 12. Since
            // 12 is not 8, 12 becomes the new original, and steps are taken from 12.
            if (originalSimulation == null || (appliedSimulation != null && sim != appliedSimulation)) originalSimulation = sim;
            // Example: an original of 10, 2 steps and a step size of 2 give 10 - 4 = 6, then 6 is
            // raised to the configured minimum if that minimum is higher.
            int target = Math.max(cfg.optimizer.chunk.minSimulationDistance,
                originalSimulation - plan.simulationDistanceSteps() * cfg.optimizer.chunk.simulationDistanceStep);
            // Keeps a configured minimum that exceeds the original from raising the distance above
            // the server's own setting.
            target = Math.min(target, originalSimulation);
            if (target != sim) {
                list.setSimulationDistance(target);
                addon.log.info("Chunk Optimizer: simulation distance {} -> {} (was {} before optimization).",
                    sim, target, originalSimulation);
            }
            appliedSimulation = target;
        } else if (originalSimulation != null) {
            // Restores the original only when the live value is still the one set here; a distance
            // that someone else changed is left alone. The state is cleared either way.
            if (appliedSimulation == null || sim == appliedSimulation) {
                list.setSimulationDistance(originalSimulation);
                addon.log.info("Chunk Optimizer: simulation distance restored to {}.", originalSimulation);
            }
            originalSimulation = null;
            appliedSimulation = null;
        }

        // The view distance follows the same baseline, target and restore rules as the simulation
        // distance above, using the network settings.
        int view = list.getViewDistance();
        if (plan.viewDistanceSteps() > 0) {
            if (originalView == null || (appliedView != null && view != appliedView)) originalView = view;
            int target = Math.max(cfg.optimizer.network.minViewDistance,
                originalView - plan.viewDistanceSteps() * cfg.optimizer.network.viewDistanceStep);
            target = Math.min(target, originalView);
            if (target != view) {
                list.setViewDistance(target);
                addon.log.info("Network Optimizer: view distance {} -> {} (was {} before optimization).",
                    view, target, originalView);
            }
            appliedView = target;
        } else if (originalView != null) {
            if (appliedView == null || view == appliedView) {
                list.setViewDistance(originalView);
                addon.log.info("Network Optimizer: view distance restored to {}.", originalView);
            }
            originalView = null;
            appliedView = null;
        }
    }

    /** Puts the plan, redstone throttle and distances back to vanilla. */
    public void restoreAll(MinecraftServer server) {
        PLAN = ActionPlan.VANILLA;
        RedstoneCounter.throttle = false;
        // The vanilla plan has no distance steps, so applyDistances takes its restore branch for
        // both distances.
        applyDistances(server, ActionPlan.VANILLA, addon.config());
    }

    private void mergeItems(MinecraftServer server, ActionPlan plan) {
        double r = plan.mergeRadius();
        for (ServerLevel level : server.getAllLevels()) {
            var items = level.getEntities(EntityTypes.ITEM, Entity::isAlive);
            // Caps each level's pass at 400 outer items. The budget drops before the removal and
            // mergeable checks, so skipped items count against it too.
            int budget = 400;
            for (ItemEntity a : items) {
                if (budget-- <= 0) break;
                if (a.isRemoved()) continue;
                ItemEntityAccessor aa = (ItemEntityAccessor) a;
                if (!aa.simpleaddons$isMergable()) continue;
                for (ItemEntity b : level.getEntitiesOfClass(ItemEntity.class,
                    a.getBoundingBox().inflate(r, r / 2, r), o -> o != a && o.isAlive())) {
                    // The outer item may have been absorbed into an earlier neighbour, and then it
                    // can no longer merge.
                    if (a.isRemoved()) break;
                    if (b.isRemoved() || !((ItemEntityAccessor) b).simpleaddons$isMergable()) continue;
                    aa.simpleaddons$tryToMerge(b);
                    // A merge is counted when either entity was removed, because the merge can
                    // absorb in either direction.
                    if (b.isRemoved() || a.isRemoved()) merges++;
                }
            }
        }
    }

    private void scan(MinecraftServer server, AddonConfig cfg, long now) {
        List<ChunkStat> stats = new ArrayList<>();
        int[] totals = new int[4]; // entities, items, hoppers, loadedChunks
        int nearChunks = cfg.optimizer.chunk.unnecessaryChunkDistance;
        // Keeper coverage uses the server view distance, but never less than 2 chunks.
        int keeperChunks = Math.max(2, server.getPlayerList().getViewDistance());
        for (ServerLevel level : server.getAllLevels()) {
            String dim = level.dimension().identifier().toString();
            Long2ObjectOpenHashMap<int[]> perChunk = new Long2ObjectOpenHashMap<>();
            for (Entity e : level.getAllEntities()) {
                // Players are excluded, so per-chunk counts cover only non-player entities.
                if (e instanceof Player) continue;
                // The per-chunk counts are total, items, mobs and animals, keyed by packed chunk
                // position.
                int[] c = perChunk.computeIfAbsent(e.chunkPosition().pack(), k -> new int[4]);
                c[0]++;
                if (e instanceof ItemEntity) c[1]++;
                if (e instanceof Mob) c[2]++;
                if (e instanceof Animal) c[3]++;
            }
            List<int[]> real = new ArrayList<>();
            List<int[]> keeper = new ArrayList<>();
            for (ServerPlayer p : level.players()) {
                int[] cp = {p.chunkPosition().x(), p.chunkPosition().z()};
                // Keeper-flagged players count only toward keeper coverage, never toward the
                // near-real-player flag.
                if (KeeperFlag.is(p.getUUID())) keeper.add(cp); else real.add(cp);
            }
            LongSet forced = level.getForceLoadedChunks();
            Long2IntOpenHashMap redstone = RedstoneCounter.lastSecond(level);
            // Only chunks ready to send are visited, so only they add to the loaded-chunk total
            // and the stats.
            level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> {
                ChunkPos pos = chunk.getPos();
                long key = pos.pack();
                int hoppers = 0;
                for (var be : chunk.getBlockEntities().values()) {
                    if (be instanceof HopperBlockEntity) hoppers++;
                }
                // A chunk with no entities gets a fresh all-zero array, which is not stored back
                // into the map.
                int[] c = perChunk.getOrDefault(key, new int[4]);
                totals[0] += c[0];
                totals[1] += c[1];
                totals[2] += hoppers;
                totals[3]++;
                // Hoppers are counted from the chunk's block entities, and redstone is the
                // previous second's update count for that chunk.
                stats.add(new ChunkStat(dim, pos.x(), pos.z(), c[0], c[1], c[2], c[3], hoppers,
                    redstone.get(key), forced.contains(key),
                    within(real, pos, nearChunks), within(keeper, pos, keeperChunks),
                    chunk.getInhabitedTime(), ""));
            });
        }
        lastEntities = totals[0];
        lastItems = totals[1];
        lastHoppers = totals[2];
        lastLoadedChunks = totals[3];
        addon.optimizer.onChunkScan(stats, now);
    }

    private static boolean within(List<int[]> points, ChunkPos pos, int distance) {
        for (int[] p : points) {
            // Uses a square of chunks, not a circle. For example, with a distance of 2 and a
            // player in chunk (0,0), chunk (2,-2) is within range but chunk (3,0) is not.
            if (Math.abs(p[0] - pos.x()) <= distance && Math.abs(p[1] - pos.z()) <= distance) return true;
        }
        return false;
    }

    /** Players that count for cleanup/safety: keepers are invisible here. */
    public List<ServerPlayer> realPlayers(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Keeper-flagged players are left out, so they never count as present for samples or
            // cleanup.
            if (!KeeperFlag.is(p.getUUID())) out.add(p);
        }
        return out;
    }

    /** Runs item and arrow cleanup across all worlds. */
    public CleanupReport runCleanup(MinecraftServer server, boolean dryRun, String trigger) {
        AddonConfig.Cleanup c = addon.config().optimizer.cleanup;
        Set<String> keep = new HashSet<>(c.keepItems);
        CleanupReport.Builder b = new CleanupReport.Builder();
        for (ServerLevel level : server.getAllLevels()) {
            List<ServerPlayer> real = new ArrayList<>();
            for (ServerPlayer p : level.players()) if (!KeeperFlag.is(p.getUUID())) real.add(p);
            for (ItemEntity item : level.getEntities(EntityTypes.ITEM, Entity::isAlive)) {
                var stack = item.getItem();
                ItemEntityAccessor acc = (ItemEntityAccessor) item;
                // A pickup delay of at least 32767 or an age of -32768 marks the item as special,
                // and both flags are passed to the policy.
                boolean special = acc.simpleaddons$getPickupDelay() >= 32767 || item.getAge() == -32768;
                CleanupPolicy.Decision d = CleanupPolicy.decide(new CleanupPolicy.ItemCandidate(
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                    item.getAge(), important(stack), special, nearestSq(real, item)), c, keep);
                if (d == CleanupPolicy.Decision.REMOVE) {
                    b.removedItem(stack.getCount());
                    // A dry run still records the removal in the report, but leaves the entity in
                    // place.
                    if (!dryRun) item.discard();
                } else b.kept(d);
            }
            EntityTypeTest<Entity, AbstractArrow> arrows = EntityTypeTest.forClass(AbstractArrow.class);
            for (AbstractArrow arrow : level.getEntities(arrows, Entity::isAlive)) {
                AbstractArrowAccessor acc = (AbstractArrowAccessor) arrow;
                CleanupPolicy.Decision d = CleanupPolicy.decide(new CleanupPolicy.ArrowCandidate(
                    BuiltInRegistries.ENTITY_TYPE.getKey(arrow.getType()).toString(),
                    acc.simpleaddons$isInGround(), acc.simpleaddons$getInGroundTime(),
                    arrow.hasCustomName(), nearestSq(real, arrow)), c);
                if (d == CleanupPolicy.Decision.REMOVE) {
                    b.removedArrow();
                    if (!dryRun) arrow.discard();
                } else b.kept(d);
            }
            // Block entities are never touched here.
        }
        CleanupReport report = b.build(System.currentTimeMillis(), dryRun, trigger);
        // Each report, dry runs included, is passed to the core optimizer.
        addon.optimizer.onCleanup(report);
        return report;
    }

    private static double nearestSq(List<ServerPlayer> players, Entity e) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : players) best = Math.min(best, p.distanceToSqr(e));
        return best;
    }

    /** Conservative "this stack is a player's stuff" check for cleanup. */
    static boolean important(ItemStack s) {
        // Any one of these custom components, any enchantment, or a rarity above common marks the
        // stack as important.
        return s.has(DataComponents.CUSTOM_NAME)
            || s.has(DataComponents.LORE)
            || s.has(DataComponents.CUSTOM_DATA)
            || s.has(DataComponents.CUSTOM_MODEL_DATA)
            || s.has(DataComponents.TRIM)
            || s.has(DataComponents.PROFILE)
            || EnchantmentHelper.hasAnyEnchantments(s)
            || s.getRarity() != Rarity.COMMON;
    }
}

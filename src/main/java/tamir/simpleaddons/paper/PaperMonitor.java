/*
 * Builds a PerformanceSample each second from the tick meter, heap use, process CPU load, loaded
 * chunk counts and this plugin's own main-thread time, and passes it to the optimizer. Each second
 * may also start a chunk scan: startScan records where real players and the Keeper stand and
 * queues every loaded chunk, scanStep works through that queue over several ticks within a time
 * and count budget, and finishScan hands the per-chunk stats to the optimizer and keeps entity,
 * item and hopper totals for later samples. onTick is expected every tick and onSecond once per
 * second, since the per-tick averages depend on both.
 */
package tamir.simpleaddons.paper;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.optimize.ChunkStat;
import tamir.simpleaddons.core.optimize.PerformanceSample;
import tamir.simpleaddons.core.optimize.TpsMeter;

/**
 * Samples server performance once per second and scans the loaded chunks in small steps for the
 * optimizer.
 */
final class PaperMonitor {

  /**
   * Time budget per scanStep call, 1 ms; it is only checked after 16 chunks, so every step makes
   * some progress.
   */
  private static final long SCAN_BUDGET_NANOS = 1_000_000;

  private static final int MAX_CHUNKS_PER_TICK = 400;

  private final SimpleAddonsPlugin plugin;
  private final TpsMeter meter = new TpsMeter(1200);
  private final com.sun.management.OperatingSystemMXBean os;

  private long addonNanos;
  private int ticks;
  private double addonMsPerTick;
  private double lastTps = Double.NaN;
  private double smoothedTps = Double.NaN;
  private final ArrayDeque<Chunk> queue = new ArrayDeque<>();
  private final List<ChunkStat> stats = new ArrayList<>();
  private final Map<UUID, List<int[]>> playerChunks = new HashMap<>();
  private UUID keeperWorld;
  private int keeperCx;
  private int keeperCz;
  private int radius;
  private boolean scanning;
  private long nextScanAt;
  private long lastScanDoneAt = -1;
  private int lastEntities = -1;
  private int lastItems = -1;
  private int lastHoppers = -1;

  PaperMonitor(SimpleAddonsPlugin plugin) {
    this.plugin = plugin;
    java.lang.management.OperatingSystemMXBean bean =
        ManagementFactory.getOperatingSystemMXBean();
    // getProcessCpuLoad exists only on the com.sun bean; on other JVMs os stays null and cpuLoad
    // reports -1.
    os = bean instanceof com.sun.management.OperatingSystemMXBean sun ? sun : null;
  }

  void onTick() {
    meter.onTick(System.nanoTime());
    ticks++;
  }

  /** Nanoseconds this plugin spent on the main thread. */
  void addAddonNanos(long nanos) {
    if (nanos > 0) {
      addonNanos += nanos;
    }
  }

  void onSecond(long now) {
    long nano = System.nanoTime();
    lastTps = meter.tps(5.0, nano, 20.0);
    smoothedTps = meter.tps(10.0, nano, 20.0);
    // Average addon time per tick over the past second, e.g. 40,000,000 ns over 20 ticks gives 2.0
    // ms; the counters are then reset so each second stands alone.
    addonMsPerTick = ticks == 0 ? 0 : (addonNanos / 1e6) / ticks;
    addonNanos = 0;
    ticks = 0;
    AddonConfig cfg = plugin.config();
    Runtime rt = Runtime.getRuntime();
    long used = (rt.totalMemory() - rt.freeMemory()) / 1048576;
    long max = rt.maxMemory() / 1048576;
    int loaded = 0;
    for (World w : Bukkit.getWorlds()) {
      loaded += w.getChunkCount();
    }
    // Scan totals count as fresh for three scan intervals but at least one minute, e.g. a 30 s
    // interval allows 90 s; stale or never-set totals are sent as -1.
    boolean fresh =
        lastScanDoneAt > 0
            && now - lastScanDoneAt <= Math.max(60_000L, cfg.optimizer.monitor.scanIntervalSeconds * 3000L);
    PerformanceSample sample =
        new PerformanceSample(
            now,
            lastTps,
            Bukkit.getAverageTickTime(),
            used,
            max,
            cpuLoad(),
            plugin.realPlayers().size(),
            fresh ? lastEntities : -1,
            loaded,
            fresh ? lastItems : -1,
            fresh ? lastHoppers : -1,
            plugin.optimizer().level().number(),
            addonMsPerTick);
    // The sample is built even while the monitor is disabled, but it reaches the optimizer and can
    // start a scan only when enabled.
    if (!cfg.optimizer.monitor.enabled) {
      return;
    }
    plugin.optimizer().onSample(sample, smoothedTps);
    if (!scanning && now >= nextScanAt) {
      startScan(now, cfg);
    }
  }

  private double cpuLoad() {
    if (os == null) {
      return -1.0;
    }
    try {
      double v = os.getProcessCpuLoad();
      // A negative or NaN load means the JVM has no reading yet, reported as -1 like a missing
      // bean.
      return v < 0.0 || Double.isNaN(v) ? -1.0 : v;
    } catch (Throwable t) {
      return -1.0;
    }
  }

  void requestScan() {
    // The next onSecond starts a scan unless one is already running.
    nextScanAt = 0;
  }

  private void startScan(long now, AddonConfig cfg) {
    scanning = true;
    nextScanAt = now + cfg.optimizer.monitor.scanIntervalSeconds * 1000L;
    queue.clear();
    stats.clear();
    playerChunks.clear();
    radius = cfg.optimizer.chunk.unnecessaryChunkDistance;
    for (Player p : plugin.realPlayers()) {
      Location l = p.getLocation();
      // Shifting block coordinates by 4 gives chunk coordinates and floors negatives, e.g. block
      // -1 falls in chunk -1.
      playerChunks
          .computeIfAbsent(p.getWorld().getUID(), worldId -> new ArrayList<>())
          .add(new int[] {l.getBlockX() >> 4, l.getBlockZ() >> 4});
    }
    PaperKeeper k = plugin.keeper();
    // The Keeper's chunk is recorded apart from the players so scan can flag it instead of
    // counting it as a player's.
    Player keeper = k.isOnline() ? Bukkit.getPlayer(k.uuid()) : null;
    keeperWorld = null;
    if (keeper != null) {
      Location l = keeper.getLocation();
      keeperWorld = keeper.getWorld().getUID();
      keeperCx = l.getBlockX() >> 4;
      keeperCz = l.getBlockZ() >> 4;
    }
    for (World w : Bukkit.getWorlds()) {
      Collections.addAll(queue, w.getLoadedChunks());
    }
  }

  void scanStep() {
    if (!scanning) {
      return;
    }
    long start = System.nanoTime();
    int n = 0;
    while (!queue.isEmpty()) {
      // Returning leaves the rest of the queue for the next call; finishScan runs only once the
      // queue is empty.
      if (n >= MAX_CHUNKS_PER_TICK) {
        return;
      }
      if (n >= 16 && System.nanoTime() - start > SCAN_BUDGET_NANOS) {
        return;
      }
      Chunk c = queue.poll();
      n++;
      try {
        // A chunk can unload between queuing and scanning; skipped chunks simply do not appear in
        // the results.
        if (c.isLoaded()) {
          stats.add(scan(c));
        }
      } catch (Throwable t) {
        plugin.failOnce("chunk scan", t);
      }
    }
    finishScan();
  }

  private ChunkStat scan(Chunk c) {
    World w = c.getWorld();
    int x = c.getX();
    int z = c.getZ();
    int entities = 0;
    int items = 0;
    int mobs = 0;
    int animals = 0;
    if (c.isEntitiesLoaded()) {
      for (Entity e : c.getEntities()) {
        // The Keeper is left out of the entity counts so it does not inflate the per-chunk load.
        if (e instanceof Player p && plugin.keeper().isKeeper(p.getUniqueId())) {
          continue;
        }
        entities++;
        if (e instanceof Item) {
          items++;
        }
        if (e instanceof Mob) {
          mobs++;
        }
        if (e instanceof Animals) {
          animals++;
        }
      }
    }
    int hoppers = c.getTileEntities(b -> b.getType() == Material.HOPPER, false).size();
    int red = plugin.paperOptimizer().redstonePerSecond(c);
    boolean near = false;
    List<int[]> pcs = playerChunks.get(w.getUID());
    if (pcs != null) {
      for (int[] pc : pcs) {
        // Nearness is a square around each player's chunk: with radius 4, a player in chunk (10,
        // 10) marks chunks 6 to 14 on both axes as near.
        if (Math.abs(pc[0] - x) <= radius && Math.abs(pc[1] - z) <= radius) {
          near = true;
          break;
        }
      }
    }
    boolean keeperChunk =
        keeperWorld != null && keeperWorld.equals(w.getUID()) && keeperCx == x && keeperCz == z;
    String tickets = "";
    Collection<Plugin> owners = c.getPluginChunkTickets();
    if (!owners.isEmpty()) {
      StringJoiner j = new StringJoiner(", ", "plugins: ", "");
      for (Plugin p : owners) {
        j.add(p.getName());
      }
      tickets = j.toString();
    }
    return new ChunkStat(
        w.getKey().toString(),
        x,
        z,
        entities,
        items,
        mobs,
        animals,
        hoppers,
        red,
        c.isForceLoaded(),
        near,
        keeperChunk,
        c.getInhabitedTime(),
        tickets);
  }

  private void finishScan() {
    long now = System.currentTimeMillis();
    // The optimizer gets its own copy, so clearing stats for the next scan cannot change what it
    // received.
    List<ChunkStat> copy = List.copyOf(stats);
    stats.clear();
    scanning = false;
    int e = 0, i = 0, h = 0;
    for (ChunkStat s : copy) {
      e += s.entities();
      i += s.items();
      h += s.hoppers();
    }
    lastEntities = e;
    lastItems = i;
    lastHoppers = h;
    lastScanDoneAt = now;
    plugin.optimizer().onChunkScan(copy, now);
  }

  double addonMsPerTick() {
    return addonMsPerTick;
  }

  double tps() {
    return lastTps;
  }

  double smoothedTps() {
    return smoothedTps;
  }

  boolean cpuAvailable() {
    return os != null;
  }

  boolean scanning() {
    return scanning;
  }

  long lastScanDoneAt() {
    return lastScanDoneAt;
  }
}

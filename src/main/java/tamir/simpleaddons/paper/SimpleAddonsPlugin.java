package tamir.simpleaddons.paper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import tamir.simpleaddons.core.AddonLog;
import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.config.ConfigIO;
import tamir.simpleaddons.core.service.BalancerService;
import tamir.simpleaddons.core.service.OptimizerService;
import tamir.simpleaddons.core.util.Json;

/**
 * Wiring for the Paper add-on: config and persistence, the shared core services, the
 * monitor and optimizer, the optional Simple Eco bridge, villager trading, and the
 * admin command.
 *
 * Simple Eco is optional: the add-on loads and runs its optimizer when it is absent,
 * and a server that gains or loses Simple Eco while running switches the economy
 * features on or off when it appears or disappears.
 *
 * Every tick and second step runs inside its own try/catch, and every API call of
 * Simple Eco goes through SimpleEcoBridge, which does the same itself.
 */
public final class SimpleAddonsPlugin extends JavaPlugin implements Listener {

    static final String ADMIN_PERMISSION = "simpleaddons.admin";
    private static final String SIMPLE_ECO = "SimpleEco";

    private static SimpleAddonsPlugin instance;

    private AddonLog log;
    private Path configFile;
    private Path dataDir;

    /** The settings as saved. */
    private volatile AddonConfig config = AddonConfig.defaults();
    /** The config the modules read: what effective() makes of the saved settings. */
    private volatile AddonConfig effective = config;

    private BalancerService balancer;
    private OptimizerService optimizer;
    private volatile SimpleEcoBridge eco;

    private PaperMonitor monitor;
    private PaperOptimizer paperOptimizer;
    private PaperCleanup cleanup;
    private PaperKeeper keeper;
    private EconomyTasks economy;
    private VillagerTradeListener villagers;

    private long tick;
    private long seconds;

    /** Failures already logged, one line each: a persistent fault must not spam the console. */
    private final Set<String> failures = ConcurrentHashMap.newKeySet();

    public static SimpleAddonsPlugin get() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before anything else so that get() returns this instance during the rest of startup;
        // onDisable clears it again.
        instance = this;
        log = new PaperLog(getLogger());

        Path folder = getDataFolder().toPath();
        configFile = folder.resolve("config.json");
        dataDir = folder.resolve("data");

        long now = System.currentTimeMillis();
        // No fallback settings are passed at startup, unlike reloadAddonConfig, because nothing is
        // running yet that a broken file could fall back to.
        ConfigIO.LoadResult loaded = ConfigIO.load(configFile, null, now);
        loaded.warnings().forEach(log::warn);
        config = loaded.config();
        // The modules are configured with the effective config, while `config` keeps the settings
        // exactly as saved.
        effective = config.effective();

        balancer = new BalancerService(log);
        balancer.configure(effective);
        balancer.load(dataDir, now);

        optimizer = new OptimizerService(log);
        optimizer.configure(effective);

        // Runs before the modules are created so that eco() already reflects a running Simple Eco
        // when their constructors see this plugin.
        detectSimpleEco();

        monitor = new PaperMonitor(this);
        paperOptimizer = new PaperOptimizer(this);
        cleanup = new PaperCleanup(this);
        keeper = new PaperKeeper(this);
        economy = new EconomyTasks(this);
        villagers = new VillagerTradeListener(this);

        PluginManager pm = getServer().getPluginManager();
        // Registers this class's own handlers for Simple Eco appearing or disappearing and for the
        // server finishing its load.
        pm.registerEvents(this, this);
        pm.registerEvents(new MenuListener(this), this);
        pm.registerEvents(villagers, this);
        pm.registerEvents(paperOptimizer, this);
        pm.registerEvents(keeper, this);

        // Bukkit returns null when the command is not declared in plugin.yml.
        PluginCommand command = getCommand("simpleaddons");
        if (command != null) {
            AdminCommand handler = new AdminCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        } else {
            log.warn("The simpleaddons command is missing from plugin.yml; commands are unavailable.");
        }

        // A fresh price matters to opened trade screens
        balancer.addRateListener(update -> sync(() -> villagers.refreshAll()));

        // Mobs tagged by an earlier run are restored before the optimizer considers them again
        paperOptimizer.restoreTaggedMobs();

        // Runs every tick after one tick of delay; the second timer below runs every 20 ticks,
        // which is once per second at full speed.
        getServer().getScheduler().runTaskTimer(this, this::onTick, 1L, 1L);
        getServer().getScheduler().runTaskTimer(this, this::onSecond, 20L, 20L);

        log.info("Simple Eco Addons enabled (Simple Eco "
                + (eco != null ? "found" : "not found - economy features are inert, the optimizer works") + ")."
                + (config.enabled ? "" : " The master switch is OFF: /simpleaddons on turns everything on."));
    }

    @Override
    public void onDisable() {
        // Every step is isolated: one failure must not leave a later step undone
        runQuietly("close trade screens", () -> {
            if (villagers != null) villagers.closeAll();
        });
        runQuietly("restore optimizer", () -> {
            if (paperOptimizer != null) paperOptimizer.restoreAll();
        });
        runQuietly("remove keeper", () -> {
            if (keeper != null) keeper.shutdown();
        });
        // Stops the timers and any queued sync, later or async tasks before the save, so no
        // scheduled step can change state after it has been written.
        getServer().getScheduler().cancelTasks(this);
        runQuietly("save state", () -> {
            if (balancer != null) balancer.saveIfDirty();
        });
        if (log != null) log.info("Simple Eco Addons disabled; every optimizer change was restored.");
        instance = null;
    }

    /** Links Simple Eco if it is already running; onPluginEnable picks up a later start. */
    private void detectSimpleEco() {
        Plugin p = getServer().getPluginManager().getPlugin(SIMPLE_ECO);
        // create returns null when the API cannot be linked, so eco stays null exactly as if
        // Simple Eco were absent.
        eco = p != null && p.isEnabled() ? SimpleEcoBridge.create(log) : null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // The null check keeps an already working bridge from being replaced.
        if (SIMPLE_ECO.equals(event.getPlugin().getName()) && eco == null) {
            eco = SimpleEcoBridge.create(log); // null again if the API is incompatible
            if (eco != null) log.info("Simple Eco enabled: economy features are active.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        if (SIMPLE_ECO.equals(event.getPlugin().getName()) && eco != null) {
            // Trade screens are closed while the bridge still exists.
            runQuietly("close trade screens", () -> villagers.closeAll());
            eco = null;
            log.warn("Simple Eco was disabled: economy features are inert until it is back.");
        }
    }

    /** Tells the keeper that the server has finished loading. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerLoad(ServerLoadEvent event) {
        if (keeper != null) keeper.markWorldReady();
    }

    private void onTick() {
        tick++;
        // Runs before t0 and outside the try, so its cost is not counted in the add-on time below.
        monitor.onTick();
        long t0 = System.nanoTime();
        try {
            paperOptimizer.onTick(tick);
            monitor.scanStep();
        } catch (Throwable t) {
            failOnce("tick", t);
        } finally {
            // In finally, so the time is recorded even when a step throws.
            monitor.addAddonNanos(System.nanoTime() - t0);
        }
    }

    private void onSecond() {
        seconds++;
        long t0 = System.nanoTime();
        long now = System.currentTimeMillis();
        step("monitor", () -> monitor.onSecond(now));
        step("optimizer", () -> paperOptimizer.applyPlan(now));
        step("cleanup", () -> cleanup.autoTick(now));
        step("keeper", () -> keeper.tick(now));
        step("economy", () -> economy.tick(now));
        step("villagers", () -> villagers.validateOpen());
        // Every fifth second only.
        if (seconds % 5L == 0L) {
            step("menus", MenuListener::refreshOpen);
        }
        step("messages", this::deliverMessages);
        // The total for all steps of this second, including failed ones.
        monitor.addAddonNanos(System.nanoTime() - t0);
    }

    /**
     * Logs once per key through failOnce; runQuietly below logs every failure, which suits the
     * shutdown steps that run only once.
     */
    private void step(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            failOnce(what, t);
        }
    }

    private void runQuietly(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            if (log != null) log.error("Simple Eco Addons: " + what + " failed", t);
        }
    }

    /** Logs each faulting step once with its stack trace: a broken step must not
     *  spam the console, and a fault hidden behind one line is undiagnosable. */
    void failOnce(String key, Throwable t) {
        // add returns false for a key already present. The set is concurrent because failOnce is
        // also reached from async tasks through step.
        if (failures.add(key) && log != null) {
            log.error("Simple Eco Addons: '" + key + "' failed (further failures of this step are not logged)", t);
        }
    }

    /** Once per second, on the main thread: delivers the optimizer's queued messages. */
    private void deliverMessages() {
        for (String s : optimizer.drainStaffMessages()) {
            notifyAdmins(s, NamedTextColor.YELLOW);
        }
        List<String> pub = optimizer.drainPublicMessages();
        if (pub.isEmpty()) return;
        for (String s : pub) {
            Component c = Component.text(Texts.PREFIX, Texts.TITLE).append(Component.text(s, NamedTextColor.WHITE));
            for (Player p : realPlayers()) p.sendMessage(c);
            // Each public message goes to the console once, not once per player.
            log.info(s);
        }
    }

    /** Sends a message to online admins only, and to the console. */
    void notifyAdmins(String message, TextColor color) {
        for (Player p : realPlayers()) {
            if (isAdmin(p)) Texts.send(p, message, color);
        }
        log.info(message);
    }

    /** Runs a task on the main thread, isolated. */
    void sync(Runnable r) {
        // A disabled plugin cannot schedule tasks in Bukkit, so the check returns quietly instead
        // of throwing.
        if (!isEnabled()) return; // shutting down: nothing new is scheduled
        try {
            getServer().getScheduler().runTask(this, () -> step("sync task", r));
        } catch (Throwable t) {
            failOnce("schedule sync", t);
        }
    }

    void later(Runnable r, long ticks) {
        if (!isEnabled()) return;
        try {
            getServer().getScheduler().runTaskLater(this, () -> step("delayed task", r), ticks);
        } catch (Throwable t) {
            failOnce("schedule later", t);
        }
    }

    void async(Runnable r) {
        if (!isEnabled()) return;
        try {
            getServer().getScheduler().runTaskAsynchronously(this, () -> step("async task", r));
        } catch (Throwable t) {
            failOnce("schedule async", t);
        }
    }

    // ---------------------------------------------------------------- config

    /** Copies the user's config, lets the edit change it and stores the result. */
    void updateConfig(Consumer<AddonConfig> change) {
        // A deep copy made by a JSON round trip: the edit never touches the object other threads
        // read through `config`, and if the edit throws, the running settings stay as they are.
        AddonConfig copy = Json.GSON.fromJson(Json.GSON.toJson(config), AddonConfig.class);
        change.accept(copy);
        List<String> warnings = new ArrayList<>();
        // The edited copy goes through the same fix step as a loaded file before it is saved.
        copy.fix(warnings);
        warnings.forEach(log::warn);
        // A failed save does not stop apply, so the change still takes effect for this run.
        if (!ConfigIO.save(configFile, copy)) {
            log.warn("Could not save " + configFile + "; the change is active until restart.");
        }
        apply(copy);
    }

    /** Reloads from disk. The running settings are passed along so that a broken
     *  file keeps them instead of replacing them. */
    boolean reloadAddonConfig(CommandSender requester) {
        ConfigIO.LoadResult r = ConfigIO.load(configFile, config, System.currentTimeMillis());
        r.warnings().forEach(log::warn);
        if (requester != null) r.warnings().forEach(w -> Texts.send(requester, w, NamedTextColor.YELLOW));
        apply(r.config());
        // A reload re-arms the Keeper too
        keeper.resetFailures();
        if (requester != null) {
            Texts.send(requester, r.fileBroken()
                            ? "config.json is broken; kept the previous settings (a copy was saved)."
                            : "Configuration reloaded.",
                    r.fileBroken() ? Texts.BAD : Texts.GOOD);
        }
        // False only when the file was broken and the previous settings were kept.
        return !r.fileBroken();
    }

    /** Changes the master switch, saves it and tells the admins.
     *  @return false when the switch already had that value. */
    boolean setEnabled(boolean on, String by) {
        // An unchanged switch is neither saved nor announced.
        if (config.enabled == on) return false;
        updateConfig(c -> c.enabled = on);
        if (on) keeper.resetFailures(); // fresh start after any self-disable
        notifyAdmins((on
                ? "Simple Eco Addons is ON (turned on by " + by + "). Every module is back as it was."
                : "Simple Eco Addons is OFF (turned off by " + by + "). Villagers use emeralds, the optimizer undid its "
                + "changes and the Server Keeper leaves. Your settings are kept."),
                on ? Texts.GOOD : Texts.BAD);
        return true;
    }

    private void apply(AddonConfig cfg) {
        // The saved settings are published first, then the effective ones, then each module is
        // told; the module callbacks are isolated so one failure does not skip the others.
        config = cfg;
        AddonConfig e = cfg.effective();
        effective = e;
        balancer.configure(e);
        optimizer.configure(e);
        step("optimizer config", () -> paperOptimizer.onConfigChanged());
        step("keeper config", () -> keeper.onConfigChanged());
        step("villager config", () -> villagers.onConfigChanged());
    }

    // ---------------------------------------------------------------- access

    AddonLog log() { return log; }
    /**
     * Modules read the effective config; settings() below returns the saved one.
     */
    AddonConfig config() { return effective; }
    /** What is saved: for menus and config edits. */
    AddonConfig settings() { return config; }
    BalancerService balancer() { return balancer; }
    OptimizerService optimizer() { return optimizer; }
    SimpleEcoBridge eco() { return eco; }
    /**
     * Reads the volatile field once: the plugin-disable handler can null it between a check and a
     * use.
     */
    boolean ecoReady() { SimpleEcoBridge b = eco; return b != null && b.available(); }
    PaperMonitor monitor() { return monitor; }
    PaperOptimizer paperOptimizer() { return paperOptimizer; }
    PaperCleanup cleanup() { return cleanup; }
    PaperKeeper keeper() { return keeper; }
    EconomyTasks economy() { return economy; }
    VillagerTradeListener villagers() { return villagers; }
    long currentTick() { return tick; }

    /** Readable amounts even without Simple Eco, so menus never show raw longs. */
    String money(long amount) {
        SimpleEcoBridge b = eco;
        return b != null ? b.format(amount) : Texts.fallbackMoney(amount);
    }

    boolean isAdmin(CommandSender sender) {
        return sender != null && sender.hasPermission(ADMIN_PERMISSION);
    }

    /** Online players that are real people: the Keeper is left out. */
    List<Player> realPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : getServer().getOnlinePlayers()) {
            // keeper is null until onEnable has built it.
            if (keeper != null && keeper.isKeeper(p.getUniqueId())) continue;
            out.add(p);
        }
        return out;
    }

    /** Players the analyzer must ignore: the Keeper plus whatever the config excludes. */
    Set<UUID> excludedFromAnalysis() {
        // Keeps insertion order with the Keeper first; duplicate entries collapse into one.
        Set<UUID> out = new LinkedHashSet<>();
        out.add(keeper.uuid());
        for (String s : config.economy.excludedPlayers) {
            try {
                // Entries are trimmed, so surrounding spaces do not make a UUID invalid.
                out.add(UUID.fromString(s.trim()));
            } catch (IllegalArgumentException | NullPointerException ignored) {
                // malformed entries are skipped
            }
        }
        return out;
    }
}

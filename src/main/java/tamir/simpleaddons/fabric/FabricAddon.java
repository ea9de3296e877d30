/*
 * Connects the addon to a Fabric server: it registers lifecycle, tick, join, entity-use and
 * command callbacks, and routes them to the balancer, optimizer, keeper and economy bridge. On
 * start it loads the config, looks for Simple Eco, loads balancer data and applies the settings.
 * Every 20th end tick it runs the once-a-second maintenance: optimizer work, keeper supervision,
 * economy analysis and saving. Slow work such as analysis and periodic saves goes to one daemon
 * worker thread, and results come back through server.execute. Settings live twice: `config` is
 * what is saved, and `effective` is resolved from it by applyConfig, which also updates the
 * services and KeeperFlag.
 */
package tamir.simpleaddons.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

import tamir.simpleaddons.core.AddonLog;
import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.config.ConfigIO;
import tamir.simpleaddons.core.economy.EconomySnapshot;
import tamir.simpleaddons.core.keeper.KeeperIdentity;
import tamir.simpleaddons.core.keeper.KeeperSupervisor;
import tamir.simpleaddons.core.service.BalancerService;
import tamir.simpleaddons.core.service.OptimizerService;
import tamir.simpleaddons.core.util.MoneyMath;
import tamir.simpleaddons.fabric.bridge.SimpleEcoBridge;
import tamir.simpleaddons.fabric.command.AdminCommands;
import tamir.simpleaddons.fabric.keeper.FabricKeeper;
import tamir.simpleaddons.fabric.menu.AdminMenu;
import tamir.simpleaddons.fabric.optimize.FabricOptimizer;
import tamir.simpleaddons.fabric.optimize.SaveCoalescer;
import tamir.simpleaddons.fabric.trade.MoneyTradeMenu;
import tamir.simpleaddons.fabric.trade.VillagerTrading;

/**
 * The addon's Fabric side: wires the server lifecycle, tick, join, villager and command
 * events to the shared services, and runs the once-a-second maintenance and the keeper watch.
 */
public final class FabricAddon {

    public static volatile FabricAddon INSTANCE;

    /**
     * The § codes are Minecraft formatting codes; sendToAdmins strips every "§x" pair before
     * writing to the console.
     */
    public static final String PREFIX = "§6[Simple Eco Addons] §r";

    public final Logger log;
    public final AddonLog addonLog;
    public final BalancerService balancer;
    public final OptimizerService optimizer;
    public final FabricOptimizer runtime;
    public final FabricKeeper keeper;
    /**
     * Decides each second whether the Keeper should join or leave; its failure count is reset on
     * reload and when the Keeper goes from disabled to enabled.
     */
    public final KeeperSupervisor keeperSupervisor = new KeeperSupervisor();

    /**
     * The saved settings, changed in place by updateConfig; volatile so readers outside the
     * synchronized methods see the latest reference.
     */
    private volatile AddonConfig config = AddonConfig.defaults();
    /**
     * Starts as the defaults object itself and is replaced by config.effective() on every
     * applyConfig call.
     */
    private volatile AddonConfig effective = config;
    /**
     * Null before SERVER_STARTED and after SERVER_STOPPED, which turns messaging and economyReady
     * into no-ops.
     */
    private volatile MinecraftServer server;
    private volatile SimpleEcoBridge eco;
    /**
     * Resolved from the keeper settings in applyConfig; null when none resolves, which makes
     * sweepKeeper return early.
     */
    private volatile UUID keeperUuid;

    /**
     * Runs queued saves and analyses one at a time, off the server thread.
     */
    private final ExecutorService worker;
    /**
     * Set while an analysis is in flight so at most one runs; cleared when the snapshot fails or
     * in the worker's finally block.
     */
    private final AtomicBoolean analysisRunning = new AtomicBoolean();
    private Path configFile;
    /**
     * Touched only from server-thread callbacks, so these counters and millisecond timestamps are
     * not volatile.
     */
    private long tickCounter;
    private long lastSaveAt;
    private long lastSweepAt;
    private long lastErrorLogAt;
    /**
     * Zero means the player-list report is due on the next check.
     */
    private long lastListReportAt;
    /** The balance last mirrored onto the Keeper's account, or -1 when none is shown. */
    private long lastMirrored = -1L;

    FabricAddon(Logger log) {
        this.log = log;
        this.addonLog = new AddonLog() {
            @Override public void info(String message) { log.info(message); }
            @Override public void warn(String message) { log.warn(message); }
            @Override public void error(String message, Throwable error) { log.error(message, error); }
        };
        this.balancer = new BalancerService(addonLog);
        this.optimizer = new OptimizerService(addonLog);
        this.runtime = new FabricOptimizer(this);
        this.keeper = new FabricKeeper(log);
        // A daemon thread, so a stuck task cannot keep the JVM alive; onStopping still waits up to
        // 5 seconds for it.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SimpleAddons-worker");
            t.setDaemon(true);
            return t;
        });

        // Rate updates may come from the worker thread, so the menu refresh is queued onto the
        // server thread; it is dropped when no server is running.
        balancer.addRateListener(update -> {
            MinecraftServer s = server;
            if (s != null) s.execute(MoneyTradeMenu::refreshAll);
        });
    }

    /**
     * Each call adds another handler to every event, so calling it twice would handle each event
     * twice.
     */
    void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::onStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::onStopping);
        // Clears the references so later calls see no server and no economy.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            server = null;
            eco = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(this::onEndTick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> onJoin(handler.getPlayer(), s));
        UseEntityCallback.EVENT.register(VillagerTrading::onUseEntity);
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> AdminCommands.register(dispatcher));
    }

    // ---------------------------------------------------------------- lifecycle

    private void onStarted(MinecraftServer s) {
        // Taken once so the config load, the balancer load and the first keeper sweep share one
        // timestamp.
        long now = System.currentTimeMillis();
        this.server = s;
        this.configFile = FabricLoader.getInstance().getConfigDir().resolve("simpleaddons").resolve("config.json");

        // No previous config is passed here; reloadConfig passes the current one instead.
        ConfigIO.LoadResult loaded = ConfigIO.load(configFile, null, now);
        loaded.warnings().forEach(w -> log.warn("[config] {}", w));
        config = loaded.config();

        this.eco = SimpleEcoBridge.tryCreate(log);
        Path dataDir = s.getWorldPath(LevelResource.ROOT).resolve("data").resolve("simpleaddons");
        // The balancer is configured from the freshly loaded file before its data is loaded;
        // applyConfig then configures it again with the rest of the services.
        balancer.configure(config.effective());
        balancer.load(dataDir, now);
        applyConfig();

        runtime.onStart(s);
        // Marks the Keeper's account and collects payments right away; it does nothing if Simple
        // Eco is missing or no Keeper UUID resolved.
        sweepKeeper(now);

        log.info("Simple Eco Addons ready ({}). Simple Eco: {}. Money-only villagers: {}. Optimizer: {}. Keeper: {}.",
                config.enabled ? "ON" : "OFF - /simpleaddons on turns everything on",
                eco == null ? "not found (economy features off)" : "found",
                effective.features.moneyOnlyVillagers ? "on" : "off",
                effective.features.serverOptimization ? effective.optimizer.mode : "off",
                effective.keeper.enabled ? "on" : "off");
    }

    /**
     * Undo the addon's changes, let the Keeper leave and flush pending saves before the
     * server stops. A failing cleanup does not keep the saves from being written.
     */
    private void onStopping(MinecraftServer s) {
        try {
            MoneyTradeMenu.closeAll();
            runtime.restoreAll(s);
            if (keeper.isOnline(s)) keeper.leave(s, "Server stopping");
        } catch (Throwable t) {
            log.warn("Simple Eco Addons shutdown cleanup failed: {}", t.toString());
        }
        // Outside the try, so pending saves are flushed even when cleanup threw.
        SaveCoalescer.disableAndFlush(eco);
        // Saved synchronously here; the worker is then given up to 5 seconds to finish saves or
        // analyses already queued.
        balancer.saveIfDirty();
        worker.shutdown();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the stopping thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void onJoin(ServerPlayer player, MinecraftServer s) {
        if (player == null) return;
        // When the Keeper itself joins, its account sweep is queued onto the server thread instead
        // of running inside the join callback.
        if (KeeperFlag.is(player.getUUID())) {
            s.execute(() -> sweepKeeper(System.currentTimeMillis()));
        } else {
            // Hide the Keeper from other players as they join.
            try { keeper.hideFrom(player); } catch (Throwable ignored) { }
        }
    }

    // ---------------------------------------------------------------- ticking

    private void onEndTick(MinecraftServer s) {
        // One start time serves both the optimizer tick and the measurement of the addon's own
        // cost.
        long t0 = System.nanoTime();
        try {
            runtime.onTick(s, t0);
            // At 20 ticks per second this runs once a second: tickCounter 20, 40, 60 and so on.
            if (++tickCounter % 20 == 0) everySecond(s);
        } catch (Throwable t) {
            long now = System.currentTimeMillis();
            // Logs at most one failure per 60 seconds; ticking goes on either way.
            if (now - lastErrorLogAt > 60_000) {
                lastErrorLogAt = now;
                log.error("Simple Eco Addons tick failed (continuing)", t);
            }
        }
        // Measured even when the tick threw, so failed ticks also count toward the addon's time.
        runtime.addAddonNanos(System.nanoTime() - t0);
    }

    private void everySecond(MinecraftServer s) {
        long now = System.currentTimeMillis();
        runtime.everySecond(s, now);
        superviseKeeper(s, now);
        // Not forced and with no reply, so it runs only when the balancer says an analysis is due.
        maybeAnalyze(s, now, false, false, null);

        SaveCoalescer.flushIfDue(eco, now);
        // Uses the saved config, not the effective one. With an interval of 300 seconds a save is
        // queued every 300000 ms; since lastSaveAt starts at 0, the first check queues one at
        // once.
        if (now - lastSaveAt >= config.optimizer.database.addonSaveIntervalSeconds * 1000L) {
            lastSaveAt = now;
            // The write runs on the worker so disk I/O stays off the tick.
            worker.execute(balancer::saveIfDirty);
        }

        // everySecond only runs when tickCounter is a multiple of 20, so this fires every second
        // run (2 seconds) and the next line every fifth run (5 seconds).
        if (tickCounter % 40 == 0) MoneyTradeMenu.refreshBalances();
        if (tickCounter % 100 == 0) AdminMenu.refreshAll();
    }

    // ---------------------------------------------------------------- keeper

    private void superviseKeeper(MinecraftServer s, long now) {
        AddonConfig.Keeper k = effective.keeper;
        boolean online;
        try {
            // A failing online check counts as offline.
            online = keeper.isOnline(s);
        } catch (Throwable t) {
            online = false;
        }
        KeeperSupervisor.Action action = keeperSupervisor.tick(now, true, online, k);
        if (action == KeeperSupervisor.Action.JOIN) {
            try {
                keeper.join(s, k, keeperUuid);
                // Recorded before the sweep and the announcement, so a failure in those is not
                // counted as a failed join.
                keeperSupervisor.joinSucceeded(now);
                sweepKeeper(now);
                sendToAdmins("Server Keeper " + k.name + " is online (keeps the server running 24/7).");
                // Zero makes reportPlayerList treat the report as due in the same call below.
                lastListReportAt = 0L; // report how it sits in the list right away
            } catch (Throwable t) {
                // Some exceptions have no message, so toString is used instead.
                keeperSupervisor.joinFailed(now, t.getMessage() == null ? t.toString() : t.getMessage(), k);
                log.warn("Server Keeper could not join: {}", t.toString());
            }
        } else if (action == KeeperSupervisor.Action.LEAVE) {
            try {
                keeper.leave(s, "Keeper disabled");
            } catch (Throwable t) {
                log.warn("Server Keeper could not leave cleanly: {}", t.toString());
            }
        }

        // Maintain the Keeper; a true result means it died.
        if (online && k.enabled) {
            try {
                if (keeper.maintain(s, k)) keeperSupervisor.died();
            } catch (Throwable t) {
                log.warn("Server Keeper maintenance failed: {}", t.toString());
            }
        }

        // Resync often while the balance is shown, so contributions register promptly.
        if (now - lastSweepAt >= (KeeperFlag.showBalance() ? 5_000 : 60_000)) sweepKeeper(now);

        // Runs each second but returns early unless the Keeper is enabled and a report is due.
        reportPlayerList(s, now, k);
    }

    /**
     * Logs whether the Keeper is in the player list and how many real players are online,
     * right after it joins and then every configured number of minutes.
     */
    private void reportPlayerList(MinecraftServer s, long now, AddonConfig.Keeper k) {
        if (!k.enabled) return;

        // Due on the first check, or when the interval has passed: 10 minutes means 600000 ms. A
        // value of 0 turns off the periodic report but not the first one.
        boolean due = lastListReportAt == 0
                || (k.playerListReportMinutes > 0 && now - lastListReportAt >= k.playerListReportMinutes * 60_000L);
        if (!due) return;
        lastListReportAt = now;

        try {
            PlayerList list = s.getPlayerList();
            UUID id = keeperUuid;
            ServerPlayer kp = keeper.player();
            // In the list only if the entry stored under the Keeper's UUID is the same object the
            // keeper holds.
            boolean inList = kp != null && id != null && list.getPlayer(id) == kp;
            int total = list.getPlayerCount();
            // Subtracts the Keeper from the total, never going below zero.
            int real = inList ? Math.max(0, total - 1) : total;
            if (inList) {
                // With countAsOnlinePlayer the logged server-list count adds one for the Keeper,
                // for example 3 real players shown as 4.
                log.info("Player list check: {} is in the player list ({} real player(s) + the Keeper). "
                                + "The server list shows {} online.",
                        k.name, real, k.countAsOnlinePlayer ? real + 1 : real);
            } else {
                log.warn("Player list check: {} is NOT in the player list ({} real player(s)); it rejoins automatically.",
                        k.name, real);
            }
        } catch (Throwable t) {
            log.warn("Player list check failed: {}", t.toString());
        }
    }

    /**
     * Marks the Keeper's Simple Eco account as a system account and moves money paid to
     * it into the treasury, either while mirroring its balance or by purging the account.
     */
    private void sweepKeeper(long now) {
        // Set before the early return, so the 5- or 60-second resync interval restarts even when
        // nothing can be swept.
        lastSweepAt = now;
        SimpleEcoBridge bridge = eco;
        UUID uuid = keeperUuid;
        if (bridge == null || uuid == null) return;

        bridge.markSystemAccount(uuid);

        if (KeeperFlag.showBalance()) {
            // Whatever was paid to the Keeper since the last mirror goes to the treasury.
            long paid = bridge.keeperDonation(uuid, lastMirrored);
            // Only a positive difference is moved into the treasury.
            if (paid > 0) {
                balancer.deposit(paid, "keeper_donation", now);
                log.info("Moved {} paid to the Server Keeper into the treasury.", bridge.format(paid));
            }
            // Remembers the balance just written, so the next sweep measures new payments against
            // it.
            lastMirrored = bridge.mirrorKeeper(uuid, config.keeper.name, balancer.treasury().money());
            return;
        }

        // The old mirror value is kept for the base below, and the field is reset because the
        // balance is no longer shown.
        long mirrored = lastMirrored;
        lastMirrored = -1L;

        long[] swept = bridge.purge(uuid);
        if (swept[1] == 1L) {
            // Only what exceeds the base balance (the mirrored one, or the starting money)
            // counts as a donation.
            long base = swept[2] == 1L ? (mirrored >= 0L ? mirrored : swept[0]) : bridge.startingMoney();
            // With swept[2] == 1 and a last mirror of 5000, a purged 5200 gives a donation of 200;
            // with no earlier mirror the base is swept[0] itself, so the donation is 0. Otherwise
            // the starting money is the base: 150 against 100 gives 50.
            long donation = Math.max(0L, swept[0] - base);
            if (donation > 0) {
                balancer.deposit(donation, "keeper_donation", now);
                log.info("Moved {} paid to the Server Keeper into the treasury.", bridge.format(donation));
            }
        }
    }

    // ---------------------------------------------------------------- economy

    public boolean economyReady() {
        SimpleEcoBridge bridge = eco;
        MinecraftServer s = server;
        // Reads each volatile field once, so the test and the call use the same pair.
        return bridge != null && s != null && bridge.ready(s);
    }

    public SimpleEcoBridge eco() {
        return eco;
    }

    public String economyStatus() {
        if (eco == null) return "Simple Eco not found";
        return economyReady() ? "Simple Eco connected" : "Simple Eco not ready (Economy module off?)";
    }

    /**
     * A new set on each call, holding the Keeper (when resolved) plus the configured UUIDs;
     * strings that are not valid UUIDs are skipped.
     */
    public Set<UUID> excludedPlayers() {
        Set<UUID> out = new HashSet<>();
        if (keeperUuid != null) out.add(keeperUuid);
        for (String s : config.economy.excludedPlayers) {
            try {
                out.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * Read the economy on the server thread, then analyze the snapshot on the worker thread.
     */
    public void maybeAnalyze(MinecraftServer s, long now, boolean force, boolean applyNow,
                             Consumer<String> reply) {
        // force skips only the due check; a missing economy or a running analysis still stops it.
        if (!force && !balancer.analysisDue(now)) return;
        if (!economyReady()) {
            if (reply != null) reply.accept("Economy analysis needs Simple Eco: " + economyStatus() + ".");
            return;
        }
        // Claims the single analysis slot; a second caller gets a message and no analysis.
        if (!analysisRunning.compareAndSet(false, true)) {
            if (reply != null) reply.accept("An analysis is already running.");
            return;
        }
        long t0 = System.nanoTime();
        EconomySnapshot snapshot;
        try {
            // The snapshot is taken on the calling thread, the server thread for the scheduled
            // path, because the worker must not read live economy data.
            snapshot = eco.snapshot(s, now, balancer.treasury().totalIn(), balancer.treasury().totalOut());
        } catch (Throwable t) {
            // The worker never starts here, so the slot has to be released now.
            analysisRunning.set(false);
            log.warn("Could not read Simple Eco data: {}", t.toString());
            return;
        }
        // Nanoseconds to milliseconds; a copy taking more than 5 ms is logged with the player
        // count.
        long copyMillis = (System.nanoTime() - t0) / 1_000_000L;
        if (copyMillis > 5) log.warn("Copying Simple Eco data for analysis took {} ms ({} players).",
                copyMillis, snapshot.players().size());

        // Built before the hand-off so the worker uses a set fixed at snapshot time.
        Set<UUID> excluded = excludedPlayers();
        worker.execute(() -> {
            try {
                BalancerService.AnalysisOutcome outcome = balancer.analyze(snapshot, excluded, applyNow);
                // Announcements and replies go back to the server thread.
                s.execute(() -> afterAnalysis(outcome, reply));
            } catch (Throwable t) {
                log.error("Economy analysis failed", t);
            } finally {
                // Releases the slot whether the analysis succeeded or threw.
                analysisRunning.set(false);
            }
        });
    }

    private void afterAnalysis(BalancerService.AnalysisOutcome o, Consumer<String> reply) {
        // Announces only a rate that changed, and only when the saved settings ask for
        // announcements.
        if (o.update().changed() && config.pricing.announceRateChanges) {
            sendToAdmins("Villager prices updated: 1 emerald = " + formatMoney(o.update().applied())
                    + " (was " + formatMoney(o.update().previous()) + "). " + o.update().reason());
        }
        // Replies only for requested analyses whose report carries a health score.
        if (reply != null && o.report().health() != null) {
            reply.accept("Analysis done: " + o.report().health().score() + "/100 " + o.report().health().label()
                    + ". " + o.report().state().label() + ". " + o.update().reason());
        }
    }

    public String formatMoney(long amount) {
        SimpleEcoBridge bridge = eco;
        // Without Simple Eco, amounts are shown in compact form with a "$" sign.
        return bridge != null ? bridge.format(amount) : MoneyMath.compact(amount, "$");
    }

    // ---------------------------------------------------------------- config

    public AddonConfig config() {
        // Code that needs the settings in force gets the resolved copy, not the saved one.
        return effective;
    }

    /** The saved settings, as opposed to the effective ones returned by {@link #config()}. */
    public AddonConfig settings() {
        return config;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Apply a change, re-resolve the effective config and save it. */
    public synchronized void updateConfig(Consumer<AddonConfig> change) {
        // Captured before the change, so that an off-to-on switch of the Keeper can be detected
        // afterwards.
        boolean keeperWasEnabled = effective.keeper.enabled;
        change.accept(config);
        List<String> warnings = new ArrayList<>();
        // Repairs invalid values in place and collects a warning for each one.
        config.fix(warnings);
        warnings.forEach(w -> log.warn("[config] {}", w));
        // Before the server has started there is no file path, so nothing is saved.
        if (configFile != null && !ConfigIO.save(configFile, config)) log.warn("Could not write {}", configFile);
        applyConfig();
        // Failures are forgiven only when the Keeper has just been turned on.
        if (effective.keeper.enabled && !keeperWasEnabled) keeperSupervisor.resetFailures();
    }

    /**
     * Switch the whole addon on or off. Returns whether anything changed.
     */
    public boolean setEnabled(boolean on, String by) {
        // Returns false without saving or messaging when the state already matches.
        if (config.enabled == on) return false;
        updateConfig(c -> c.enabled = on);
        sendToAdmins(on
                ? "Simple Eco Addons is ON (turned on by " + by + "). Every module is back as it was."
                : "Simple Eco Addons is OFF (turned off by " + by + "). Villagers use emeralds, the optimizer " +
                "undid its changes and the Server Keeper leaves. Your settings are kept.");
        return true;
    }

    public synchronized String reloadConfig() {
        // The current settings are passed in so a broken file can keep them, as fileBroken
        // reports.
        ConfigIO.LoadResult r = ConfigIO.load(configFile, config, System.currentTimeMillis());
        r.warnings().forEach(w -> log.warn("[config] {}", w));
        config = r.config();
        // Every reload lets a Keeper that had been failing try to join again.
        keeperSupervisor.resetFailures();
        applyConfig();
        return r.fileBroken()
                ? "config.json is broken; kept the previous settings (a copy was saved)."
                : "Config reloaded" + (r.warnings().isEmpty() ? "." : " with " + r.warnings().size() + " warning(s), see console.");
    }

    private void applyConfig() {
        // Every service is configured from one resolved copy, so they all see the same settings.
        AddonConfig e = config.effective();
        this.effective = e;
        balancer.configure(e);
        optimizer.configure(e);
        // Resolved from the saved keeper section, not the effective one, and published to
        // KeeperFlag and FabricKeeper.
        keeperUuid = KeeperIdentity.resolve(config.keeper);
        KeeperFlag.set(keeperUuid);
        FabricKeeper.setKeeperUuid(keeperUuid);
        // Read before setVisibility so a change in balance visibility can be spotted.
        boolean balanceWasShown = KeeperFlag.showBalance();
        // A balance is shown only when the Keeper is enabled and showBalance is set.
        KeeperFlag.setVisibility(e.keeper.showInTabList, e.keeper.enabled && e.keeper.showBalance);
        KeeperFlag.setLoadChunks(e.keeper.loadChunks);
        // Sweep the Keeper on the next second when the balance visibility changed.
        if (balanceWasShown != KeeperFlag.showBalance()) lastSweepAt = 0L;
        // Whether Simple Eco was found is passed along with the settings.
        SaveCoalescer.configure(e, eco != null);
        runtime.onConfig(e);
    }

    public UUID keeperUuid() {
        return keeperUuid;
    }

    // ---------------------------------------------------------------- messaging

    /** Message online admins (never the Keeper) and log it to the console. */
    public void sendToAdmins(String message) {
        MinecraftServer s = server;
        // Logged even when no server is running; the message is sent to players only while one is.
        log.info("[admins] {}", message.replaceAll("§.", ""));
        if (s == null) return;
        Component text = Component.literal(PREFIX + message);
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // The Keeper is skipped even if it has admin rights.
            if (!KeeperFlag.is(p.getUUID()) && Permissions.isAdmin(p)) p.sendSystemMessage(text);
        }
    }

    /** Broadcast to everyone except the keeper. */
    public void broadcast(String message) {
        MinecraftServer s = server;
        if (s == null) return;
        Component text = Component.literal(PREFIX + message);
        // Sent to every player except the Keeper, with no permission check.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (!KeeperFlag.is(p.getUUID())) p.sendSystemMessage(text);
        }
    }

    /** Send a prefixed message to one player. */
    public static void tell(ServerPlayer player, String message) {
        // A null player is ignored.
        if (player != null) player.sendSystemMessage(Component.literal(PREFIX + message));
    }
}

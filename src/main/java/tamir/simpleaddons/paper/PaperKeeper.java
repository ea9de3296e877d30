package tamir.simpleaddons.paper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.keeper.KeeperIdentity;
import tamir.simpleaddons.core.keeper.KeeperSupervisor;

/**
 * The Server Keeper: a server-side player that keeps the server running 24/7.
 *
 * <p>Where this Paper build allows it, {@link KeeperJoiner} joins the Keeper as a real player, kept
 * as an invulnerable, silent spectator at its configured home. Where it does not, the Keeper runs
 * virtual: no player joins and the treasury still works.
 *
 * <p>When to join or leave and the failure backoff come from {@link KeeperSupervisor}. This class
 * also forwards money paid to the Keeper into the treasury and hides its join, quit and death
 * messages from players.
 */
final class PaperKeeper implements Listener {

    private final SimpleAddonsPlugin plugin;
    private final KeeperSupervisor supervisor = new KeeperSupervisor();

    private final long enabledAt = System.currentTimeMillis();

    /**
     * Every reader copies this into a local once, so a concurrent onConfigChanged cannot change it
     * between the null check and its use.
     */
    private volatile UUID uuid;
    /** Set once the world is ready for the Keeper to join. */
    private boolean worldReady;
    /** Real-player join, created on first use. */
    private KeeperJoiner joiner;
    /** Set when this Paper build cannot support a real-player join: the Keeper runs virtual from then on.*/
    private String unsupportedReason;
    private long lastSweepAt;
    private long lastWarnAt;
    /** Last periodic player-list check (0 = never: report on the next tick). */
    private long lastListReportAt;
    private long lastMirrored = -1;
    /** Set while a death of the Keeper has been counted and it has not respawned yet. */
    private boolean deathCounted;

    PaperKeeper(SimpleAddonsPlugin plugin) {
        this.plugin = plugin;
        onConfigChanged();
    }

    void onConfigChanged() {
        UUID next = KeeperIdentity.resolve(plugin.config().keeper);
        // A new name or UUID makes another Keeper: the one online under the old identity leaves.
        if (!next.equals(uuid) && isOnline()) leave("Keeper identity changed");
        uuid = next;
    }

    /** Marks the world as ready, so the supervisor may let the Keeper join. */
    void markWorldReady() {
        worldReady = true;
    }

    /** Clears the supervisor's failure state so joining is retried. */
    void resetFailures() {
        supervisor.resetFailures();
    }

    /* ------------------------------------------------------------------------------------------
     * Queries
     * ------------------------------------------------------------------------------------------ */

    boolean isKeeper(UUID id) {
        UUID k = uuid;
        return k != null && k.equals(id);
    }

    UUID uuid() {
        return uuid;
    }

    /**
     * The Keeper player if it is in the server right now, otherwise null.
     */
    Player onlineKeeper() {
        UUID k = uuid;
        if (k == null || joiner == null || !joiner.active()) return null;
        Player p = Bukkit.getPlayer(k);
        return p != null && p.isOnline() ? p : null;
    }

    boolean isOnline() {
        return onlineKeeper() != null;
    }

    /** "real player" or "virtual (<reason>)". */
    String mode() {
        return unsupportedReason == null ? "real player" : "virtual (" + unsupportedReason + ")";
    }

    KeeperSupervisor.Status status(long now) {
        return supervisor.status(now);
    }

    /**
     * Status lines for display. While virtual, the pause advice is computed from the actual
     * server.properties.
     */
    List<String> statusLines(long now) {
        AddonConfig.Keeper k = plugin.config().keeper;
        KeeperSupervisor.Status s = supervisor.status(now);
        List<String> out = new ArrayList<>();
        // This suffix is only appended while the Keeper is disabled: "(disabled)" when the addon
        // itself is on, and the addon-off notice when it is not.
        String off = plugin.settings().enabled ? " (disabled)" : " (Simple Eco Addons is OFF)";
        out.add("Server Keeper " + k.name + ": "
        + (unsupportedReason != null && k.enabled ? "Virtual" : s.detail()) + (k.enabled ? "" : off));
        out.add("Mode: " + mode());
        Player p = onlineKeeper();
        if (p != null) {
            Location l = p.getLocation();
            out.add("In the world: entity id " + p.getEntityId() + " at "
            + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
            + " (" + (l.getWorld() == null ? "?" : l.getWorld().getName()) + ")");
            out.add("Invisible spectator on purpose: it can't be seen there.");
        }
        out.add("Players online: " + plugin.realPlayers().size()
        + (p != null ? " + the Keeper" : ""));
        // Zero or less means no online-since time is known, so no duration is shown.
        if (s.onlineSinceMillis() > 0 && isOnline()) {
            out.add("Online for " + (now - s.onlineSinceMillis()) / 60_000 + " min");
        }
        out.add("Position: " + k.dimension + " " + Texts.dec(k.x) + " " + Texts.dec(k.y) + " " + Texts.dec(k.z));
        out.add("Deaths: " + s.deaths() + "  Reconnects: " + s.rejoins());
        if (!s.lastError().isEmpty()) {
            out.add("Last error: " + s.lastError());
        }
        if (unsupportedReason != null) {
            Integer pause = pauseWhenEmptySeconds();
            // Zero or negative counts as "no pause" here. For example, -1 prints the keeps-running
            // line.
            out.add(pause == null ? "Could not read server.properties."
            : pause > 0
            ? "The server pauses after " + pause + " s without players. Set"
            + " pause-when-empty-seconds=-1 in server.properties to keep it running 24/7."
            : "pause-when-empty-seconds is off: the server keeps running without players.");
        }
        return out;
    }

    /* ------------------------------------------------------------------------------------------
     * Lifecycle (once per main-thread tick)
     * ------------------------------------------------------------------------------------------ */

    void tick(long now) {
        AddonConfig.Keeper k = plugin.config().keeper;
        // Fallback: treat the world as ready 10 s after enabling.
        if (!worldReady && !Bukkit.getWorlds().isEmpty() && now - enabledAt > 10_000L) {
            worldReady = true;
        }

        // The Keeper player is gone without a leave from here: release the joiner.
        if (joiner != null && joiner.active() && Bukkit.getPlayer(uuid) == null) {
            joiner.close();
        }

        // This is read before the supervisor decides, so the supervisor sees the Keeper's state as
        // it was at the start of this tick.
        boolean online = isOnline();
        // Virtual mode never joins for real: only the money sweep and the report run.
        if (unsupportedReason != null) {
            sweep(now);
            reportPlayerList(now, k);
            return;
        }
        KeeperSupervisor.Action action = supervisor.tick(now, worldReady, online, k);
        if (action == KeeperSupervisor.Action.JOIN) {
            try {
                join(k);
                supervisor.joinSucceeded(now);
                plugin.notifyAdmins("Server Keeper " + k.name + " is online (keeps the server running 24/7).",
                Texts.GOOD);
                // Zero makes reportPlayerList due on the very next tick, whatever the configured
                // interval is.
                lastListReportAt = 0; // report the player list again
                // Sweep again shortly after the join, past the throttle that this tick's sweep sets.
                plugin.later(() -> {
                    lastSweepAt = 0;
                    sweep(System.currentTimeMillis());
                }, 2L);
            } catch (KeeperJoiner.Unavailable e) {
                // This Paper build cannot join a real player: run virtual from now on.
                unsupportedReason = e.getMessage();
                supervisor.joinFailed(now, "not supported on this Paper build", k);
                plugin.log().warn("Server Keeper cannot join as a real player on this Paper build ("
                + unsupportedReason + "); running in virtual mode. The treasury still works.");
            } catch (Throwable t) {
                // Any other failure: the supervisor backs off; warn at most once a minute.
                String msg = KeeperJoiner.describe(t);
                supervisor.joinFailed(now, msg, k);
                // lastWarnAt starts at 0, so the first failure is always logged; failures within
                // the next 60 s only reach the supervisor.
                if (now - lastWarnAt > 60_000L) {
                    lastWarnAt = now;
                    plugin.log().warn("Server Keeper could not join: " + msg);
                }
            }
        } else if (action == KeeperSupervisor.Action.LEAVE) {
            leave("Keeper disabled");
        }

        // After a LEAVE, or when the join did not happen, no Keeper is online: only the money
        // sweep and the report still run.
        Player p = onlineKeeper();
        if (p == null) {
            sweep(now);
            reportPlayerList(now, k);
            return;
        }

        // A Keeper that is online but disabled is not re-anchored or re-hidden while it waits for
        // the supervisor's LEAVE.
        if (k.enabled) maintain(p, k);
        sweep(now);
        reportPlayerList(now, k);
    }

    /*
     * Logs whether the Keeper is in the player list: on the next tick after a reset, then every
     * playerListReportMinutes (if positive).
     */
    private void reportPlayerList(long now, AddonConfig.Keeper k) {
        if (!k.enabled) {
            return;
        }
        // && binds tighter than ||, so an interval of 0 or less disables only the periodic
        // reports, not the one forced by a reset. The minutes are multiplied as long; for example,
        // 15 minutes gives 900_000 ms.
        boolean due = lastListReportAt == 0
        || k.playerListReportMinutes > 0 && now - lastListReportAt >= k.playerListReportMinutes * 60_000L;
        if (!due) {
            return;
        }
        lastListReportAt = now;

        int real = plugin.realPlayers().size(); // the real players: the Keeper never counts here
        if (unsupportedReason != null) {
            // Virtual: the Keeper is not a player, so it cannot be in the list.
            plugin.log().warn("Player list check: " + k.name
            + " runs virtual on this Paper build and is not in the player list. Set"
            + " pause-when-empty-seconds=-1 in server.properties to keep the server running.");
        } else if (isOnline()) {
            plugin.log().info("Player list check: " + k.name
            + " is in the player list (" + real + " real player(s) + the Keeper)."
            + " The server list shows " + (real + 1) + " online.");
        } else {
            plugin.log().warn("Player list check: " + k.name + " is NOT in the player list ("
            + real + " real player(s)); it rejoins automatically.");
        }
    }

    void shutdown() {
        if (joiner != null && joiner.active()) {
            leave("Server stopping");
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Join / leave
     * ------------------------------------------------------------------------------------------ */

    private void join(AddonConfig.Keeper k) throws Exception {
        UUID id = uuid;
        if (id == null) throw new IllegalStateException("no Keeper UUID");
        // Refuse rather than displace a player that already holds the Keeper's UUID or name.
        if (Bukkit.getPlayer(id) != null) {
            throw new IllegalStateException("a player with the Keeper's UUID is already online");
        }
        if (Bukkit.getPlayerExact(k.name) != null) {
            throw new IllegalStateException("a player named " + k.name + " is already online");
        }

        // The joiner is created on the first join attempt and reused for every later join.
        if (joiner == null) joiner = KeeperJoiner.create();
        World world = resolveWorld(k.dimension);
        Player keeper = joiner.join(id, k.name, world);
        applyState(keeper, k);
        applyVisibility(keeper);
        // Keep-alive runs only after the persona and visibility are applied, the same order as in
        // maintain.
        joiner.keepAlive();
        plugin.log().info("Server Keeper '" + k.name + "' (" + id
        + ") joined as a server-side player (fake connection, not an authenticated account)"
        + " at " + k.x + " " + k.y + " " + k.z + " in " + world.getName() + ".");
    }

    private void leave(String reason) {
        if (joiner == null) return;
        try {
            // The joiner is closed and the leave is logged even when the removal throws.
            joiner.forceRemove();
        } catch (Throwable t) {
            plugin.log().warn("Server Keeper could not leave cleanly: " + KeeperJoiner.describe(t));
        }
        joiner.close();
        plugin.log().info("Server Keeper left: " + reason);
    }

    /* ------------------------------------------------------------------------------------------
     * Upkeep: spectator mode, respawn, home anchor
     * ------------------------------------------------------------------------------------------ */

    private void maintain(Player p, AddonConfig.Keeper k) {
        try {
            // A dead Keeper only gets its death counted and, if configured, a respawn. Its state
            // and position are applied on a later tick, once it is alive.
            if (p.isDead()) {
                // Count the death once and respawn if configured.
                if (!deathCounted) supervisor.died();
                deathCounted = true;
                if (k.autoRespawn) p.spigot().respawn();
                return;
            }
            deathCounted = false;
            applyState(p, k);
            applyVisibility(p);
            joiner.keepAlive();
        } catch (Throwable t) {
            // Failures are passed to failOnce with a fixed key and do not reach tick.
            plugin.failOnce("keeper maintain", t);
        }
    }

    /** The invisible-spectator persona: kept true every cycle so nothing external undoes it. */
    private void applyState(Player p, AddonConfig.Keeper k) {
        // Each property is only written when it differs, so a steady Keeper causes no updates in
        // each cycle.
        if (p.getGameMode() != GameMode.SPECTATOR) p.setGameMode(GameMode.SPECTATOR);
        if (!k.loadChunks) {
            // Keep the Keeper's chunk load minimal.
            if (p.getViewDistance() != 2) p.setViewDistance(2);
            if (p.getSimulationDistance() != 2) p.setSimulationDistance(2);
            if (p.getSendViewDistance() != 2) p.setSendViewDistance(2);
        }
        if (!p.isInvulnerable()) p.setInvulnerable(true);
        // No gravity, no sounds.
        if (p.hasGravity()) p.setGravity(false);
        if (!p.isSilent()) p.setSilent(true);
        // Bring it back home when it changes world or drifts more than 2 blocks away.
        World w = resolveWorld(k.dimension);
        Location home = new Location(w, k.x, k.y, k.z);
        Location at = p.getLocation();
        // The world is compared first because Bukkit's distanceSquared throws when the two
        // locations are in different worlds. A squared distance above 4.0 means more than 2
        // blocks, with no square root needed.
        if (!w.equals(at.getWorld()) || at.distanceSquared(home) > 4.0) {
            p.teleport(home);
        }
    }

    /**
     * Shows or hides the Keeper for every other online player, according to showInTabList.
     */
    private void applyVisibility(Player keeper) {
        boolean show = plugin.config().keeper.showInTabList;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // The Keeper is never asked to hide or show itself, nor is any other player that holds
            // the Keeper's UUID.
            if (viewer != keeper && !isKeeper(viewer.getUniqueId())) {
                if (show && !viewer.canSee(keeper)) {
                    viewer.showPlayer(plugin, keeper);
                    continue;
                }
                if (!show && viewer.canSee(keeper)) {
                    viewer.hidePlayer(plugin, keeper);
                }
            }
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Events
     * ------------------------------------------------------------------------------------------ */

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joined = event.getPlayer();
        if (isKeeper(joined.getUniqueId())) {
            // A null join message means players see no join line; the console still gets the line
            // below.
            event.joinMessage(null);
            plugin.log().info(joined.getName()
            + " joined the game (Server Keeper: shown in the console only, hidden from players)");
            return;
        }
        // Unless showInTabList is on, hide the Keeper from the new player one tick later.
        plugin.later(() -> {
            Player k = onlineKeeper();
            if (k != null && joined.isOnline() && joined.canSee(k)
            && !plugin.config().keeper.showInTabList) {
                joined.hidePlayer(plugin, k);
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (isKeeper(event.getPlayer().getUniqueId())) {
            // The quit message goes to the console only.
            event.quitMessage(null);
            plugin.log().info(event.getPlayer().getName()
            + " left the game (Server Keeper: shown in the console only, hidden from players)");
        }
    }

    /**
     * HIGHEST runs after most other handlers, so the cleared message and drops are what later
     * non-MONITOR handlers see.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        if (isKeeper(event.getEntity().getUniqueId())) {
            // No death message, inventory kept, nothing dropped.
            event.deathMessage(null);
            event.setKeepInventory(true);
            event.getDrops().clear();
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Earnings forwarding: money paid to the Keeper goes into the treasury
     * ------------------------------------------------------------------------------------------ */

    /** Moves money paid to the Keeper's account into the treasury, at most once per second. */
    private void sweep(long now) {
        SimpleEcoBridge eco = plugin.eco();
        UUID id = uuid;
        if (eco == null || id == null) return;
        // lastSweepAt starts at 0, so the first call always sweeps. After that, sweeps run at
        // least 1000 ms apart.
        if (now - lastSweepAt < 1000) return;
        lastSweepAt = now;

        AddonConfig.Keeper k = plugin.config().keeper;
        eco.markSystemAccount(id);
        if (k.enabled && k.showBalance) {
            // Deposit what was paid to the Keeper, then show the treasury as its balance.
            long paid = eco.keeperDonation(id, lastMirrored);
            if (paid > 0) {
                plugin.balancer().deposit(paid, "keeper_donation", now);
                plugin.log().info("Moved " + plugin.money(paid) + " paid to the Server Keeper into the treasury.");
            }
            // The returned mirror value is kept for the next sweep's donation check and for the
            // purge path below.
            lastMirrored = eco.mirrorKeeper(id, k.name, plugin.balancer().treasury().money());
            return;
        }

        // Disabled, or its balance is not shown: purge the Keeper's record and deposit only what
        // was paid to it on top of the mirror or the starting money.
        long mirrored = lastMirrored;
        // It is reset before the early returns, so a mirror value from an earlier enabled period
        // is used by one purge at most.
        lastMirrored = -1;
        if (!eco.hasRecord(id)) return;

        SimpleEcoBridge.PurgeResult r = eco.purgeKeeper(id);
        if (!r.existed()) return;
        // A negative sum means the long overflowed, so it is clamped to Long.MAX_VALUE.
        long total = r.wallet() + r.bank() < 0 ? Long.MAX_VALUE : r.wallet() + r.bank();
        // A known mirror is trusted as the exact remainder; without one, only the starting money
        // is a safe assumption (the difference counts as earnings).
        long base = r.mirror() ? (mirrored >= 0 ? mirrored : total) : r.startingMoney();
        long donation = Math.max(0, total - base);
        if (donation > 0) {
            plugin.balancer().deposit(donation, "keeper_donation", now);
            plugin.log().info("Moved " + plugin.money(donation) + " paid to the Server Keeper into the treasury.");
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------------------------------ */

    private static World resolveWorld(String dimension) {
        // A null dimension means the overworld. An unparsable key, or one with no loaded world,
        // falls back to the first loaded world, so at least one world must be loaded.
        NamespacedKey key = NamespacedKey.fromString(dimension == null ? "minecraft:overworld" : dimension);
        World w = key == null ? null : Bukkit.getWorld(key);
        return w != null ? w : Bukkit.getWorlds().get(0);
    }

    /**
     * Reads pause-when-empty-seconds from server.properties (60 when missing); null if the file
     * cannot be read.
     */
    private static Integer pauseWhenEmptySeconds() {
        Path file = Paths.get("server.properties");
        if (!Files.isRegularFile(file)) return null;
        try (InputStream in = Files.newInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            // A missing key reads as 60. A value that is not an integer ends in the catch and
            // returns null, the same as an unreadable file.
            return Integer.parseInt(p.getProperty("pause-when-empty-seconds", "60").trim());
        } catch (Exception e) {
            return null;
        }
    }
}

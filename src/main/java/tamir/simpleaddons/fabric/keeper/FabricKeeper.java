package tamir.simpleaddons.fabric.keeper;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.fabric.KeeperFlag;
import tamir.simpleaddons.fabric.keeper.mixin.ConnectionAccessor;
import tamir.simpleaddons.fabric.keeper.mixin.ServerCommonPacketListenerImplAccessor;

/**
 * Implements the **Server Keeper** mode on Fabric.
 *
 * <p><b>Keeper is a fake player, not an account.</b> There is no Mojang session/login
 * handshake — the `Keeper` is a server-side `ServerPlayer` created entirely on this server.
 * Its connection is a `KeeperConnection` over an in-memory `EmbeddedChannel`, and the
 * player is placed with the real `PlayerList.placeNewPlayer`, so the vanilla join path
 * runs like a real join and `PlayerList.getPlayer(Keeper_uuid)` / `getPlayerByName(name)`
 * resolve against it.
 *
 * <p>The version-sensitive access to the connection internals lives behind the
 * {@code keeper.mixin} accessor interfaces.
 */
public final class FabricKeeper {

    /** Vanilla's username regex; validates the configured Keeper name before it reaches {@code GameProfile}. */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** Same-dimension drift tolerance (2 blocks, squared) before the Keeper is snapped home. */
    private static final double MAX_DRIFT_SQR = 4.0;
    /** Largest accepted absolute horizontal coordinate for the Keeper's position. */
    private static final double MAX_HORIZONTAL = 29_999_984.0;
    /**
     * Largest accepted absolute Y for the Keeper's position; NaN and infinities are rejected
     * separately.
     */
    private static final double MAX_VERTICAL = 20_000_000.0;

    /**
     * Per-key warning throttle: a key warned at t=0 stays silent until 60 s have passed.
     */
    private static final long WARN_INTERVAL_MS = 60_000L;
    /** Console-only channel. */
    private static final Logger CONSOLE = LoggerFactory.getLogger("simpleaddons");

    /**
     * The configured Keeper UUID; {@code null} until {@link #setKeeperUuid} records it.
     * Source of truth for cleanup and hiding.
     */
    private static volatile UUID keeperUuid;

    private final Logger log;
    /**
     * Last warning time per throttle key. Keys are independent, so one failing step cannot mute
     * another.
     */
    private final Map<String, Long> lastWarnAt = new ConcurrentHashMap<>();

    /** The Keeper {@code ServerPlayer}, or {@code null} when not joined. */
    private ServerPlayer player;
    /** The {@code KeeperConnection} the {@link #player} is registered with, or {@code null}. */
    private KeeperConnection connection;
    /** Latched when the current life's death has been reported, so it fires exactly once per life. */
    private boolean deathReported;

    /** Whether the fake Keeper appears in the vanilla tab list (opt‑in via {@link KeeperFlag#showInTab()}). */
    private boolean tabShown;

    /**
     * When non‑null, the Keeper is unusable for a structural (version/loader) reason.
     * It is computed once and reported — it never causes a retry loop.
     */
    private volatile String unsupportedReason;
    /** Whether {@link #probe()} has run once. */
    private volatile boolean probed;

    /**
     * Constructor.
     *
     * @param log logger for member-scoped output
     */
    public FabricKeeper(Logger log) {
        // A null logger falls back to a named one, so {@code log} is never null.
        this.log = (log != null) ? log : LoggerFactory.getLogger("simpleaddons/keeper");
    }

    /** Records the configured Keeper UUID (or clears it). Call before {@link #join}. */
    public static void setKeeperUuid(UUID uuid) {
        keeperUuid = uuid;
    }

    /**
     * Writes a lifecycle message to the <b>console only</b> — never to a player, so the Keeper
     * stays hidden from players.
     */
    public static void logConsoleOnly(Component message) {
        try {
            // A failing or null message is swallowed, so console logging never propagates an
            // exception to the caller.
            CONSOLE.info("{} (Server Keeper: shown in the console only, hidden from players)", message.getString());
        } catch (Throwable ignored) {
        }
    }

    /** Whether {@code uuid} is the Server Keeper. Requires {@link #setKeeperUuid} to have been called. */
    public static boolean isKeeper(UUID uuid) {
        // Read the volatile field once so the null check and the comparison see the same value.
        UUID keeper = keeperUuid;
        return uuid != null && uuid.equals(keeper);
    }

    /**
     * Whether {@code player} is an actual Keeper fake-player instance.
     *
     * <p>The connection class itself is the identity of this fake-player mode.
     */
    public static boolean isKeeperPlayer(ServerPlayer player) {
        try {
            // Without the accessor mixin, the cast in listenerConnection throws; such a player is
            // treated as not a Keeper.
            return listenerConnection(player) instanceof KeeperConnection;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether the Keeper is live. Also applies a disconnect the fake connection has captured.
     */
    public boolean isOnline(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        try {
            // Must run before applyPendingDisconnect: it rebinds the cached connection to the
            // listed Keeper, so a disconnect captured on that connection is seen.
            ServerPlayer live = findLiveKeeper(server);
            if (applyPendingDisconnect(server)) {
                return false;
            }
            return live != null;
        } catch (Throwable t) {
            warnLimited("isOnline", "Server Keeper status check failed: " + describe(t));
            return false;
        }
    }

    /**
     * The cached {@code ServerPlayer} reference, or {@code null} when absent OR when it has
     * disconnected — a disconnected instance must not be driven.
     */
    public ServerPlayer player() {
        ServerPlayer p = player;
        // Only the cached field is checked here; the player list is not consulted.
        return (p != null && !p.hasDisconnected()) ? p : null;
    }

    /**
     * Status word for the Keeper.
     *
     * @return {@code "real player"} when supported, or {@code "not supported: <reason>"}
     */
    public String mode() {
        String reason = probe();
        return reason == null ? "real player" : "not supported: " + reason;
    }

    // -------------------------------------------------------------------------------------
    // Join / leave / maintain
    // -------------------------------------------------------------------------------------

    /**
     * Summons the Keeper as a real server {@code ServerPlayer} and teleports home. Throws on
     * invalid input or when the join fails, so the caller can report it.
     */
    public void join(MinecraftServer server, AddonConfig.Keeper cfg, UUID uuid) throws Exception {
        if (server == null) {
            throw new Exception("Keeper join: no server");
        }
        if (cfg == null) {
            throw new Exception("Keeper join: no Keeper config");
        }
        if (uuid == null) {
            throw new Exception("Keeper join: no Keeper UUID");
        }
        // placeNewPlayer and the level changes below mutate server state owned by the server
        // thread.
        if (!server.isSameThread()) {
            throw new Exception("Keeper join must run on the server thread");
        }
        // A latched unsupported reason makes every later join fail here without touching the
        // player list.
        String unsupported = probe();
        if (unsupported != null) {
            throw new Exception("Keeper is not supported on this server: " + unsupported);
        }
        // A null name becomes blank and fails the regex. Surrounding spaces are trimmed, so " Bob
        // " joins as "Bob".
        String name = cfg.name == null ? "" : cfg.name.trim();
        if (!VALID_NAME.matcher(name).matches()) {
            throw new Exception("Keeper name '" + name + "' is invalid (1-16 letters, digits or _)");
        }
        // Example: x = 30_000_000 is rejected (limit 29_999_984), as is any NaN or infinite
        // coordinate.
        if (!Double.isFinite(cfg.x) || !Double.isFinite(cfg.y) || !Double.isFinite(cfg.z)
                || Math.abs(cfg.x) > MAX_HORIZONTAL || Math.abs(cfg.z) > MAX_HORIZONTAL
                || Math.abs(cfg.y) > MAX_VERTICAL) {
            throw new Exception("Keeper position is invalid: " + cfg.x + " " + cfg.y + " " + cfg.z);
        }
        // Recorded before placement so hideFromAll and later maintenance resolve this UUID.
        setKeeperUuid(uuid);

        PlayerList list = server.getPlayerList();
        try {
            // Only Keeper fakes are removed here. A real player holding the UUID survives and is
            // refused just below.
            cleanupStale(server, uuid);
        } catch (Throwable t) {
            throw new Exception("Keeper join: could not remove the previous Keeper instance: " + describe(t), t);
        }

        // After cleanup, whoever still holds the UUID is not a Keeper fake.
        ServerPlayer sameId = list.getPlayer(uuid);
        if (sameId != null) {
            throw new Exception("A real player (" + sameId.getGameProfile().name()
                    + ") is online with the Keeper's UUID " + uuid + "; the Keeper will not join");
        }
        ServerPlayer sameName = list.getPlayerByName(name);
        if (sameName != null) {
            throw new Exception("A player named " + name + " is already online; the Keeper will not join");
        }

        ServerLevel level = resolveLevel(server, cfg.dimension);
        GameProfile profile = new GameProfile(uuid, name);
        ClientInformation info = hiddenClientInformation();
        // Declared outside the try so the catch can tear down whatever was created before the
        // failure.
        KeeperConnection conn = null;
        ServerPlayer p = null;
        try {
            conn = new KeeperConnection();
            p = new ServerPlayer(server, level, profile, info);
            // Positioned before placement so the join path sees the configured spot.
            p.snapTo(cfg.x, cfg.y, cfg.z, 0.0f, 0.0f);
            applySafetyFlags(p);
            // The vanilla login path: announces the player and adds it to the list and the level.
            list.placeNewPlayer(conn, p, new CommonListenerCookie(profile, 0, info, false));
            // Identity check: the listed instance must be exactly the one just placed.
            if (list.getPlayer(uuid) != p) {
                throw new IllegalStateException("placeNewPlayer did not add the Keeper to the player list");
            }
            // Fields are set only after placement is confirmed, so a failed join never leaves them
            // pointing at a half-built player.
            connection = conn;
            player = p;
            deathReported = false;
            p.setGameMode(GameType.SPECTATOR);
            // Reassert the safety flags after the game mode change.
            applySafetyFlags(p);
            teleportHome(p, level, cfg);
            // Starts the idle timer from zero at join.
            p.resetLastActionTime();
            if (KeeperFlag.showInTab()) {
                // Opt‑in path: advertise the Keeper in the tab list like a normal player.
                tabShown = true;
            } else {
                // Default: keep the fake completely out of the vanilla player list. placeNewPlayer
                // already broadcast PlayerInfoUpdate(ADD_PLAYER) to every existing player; undo it.
                hideFromAll(server);
            }
            // Drain anything placeNewPlayer queued (login/join packets) so it does not pile up.
            conn.drain();
        } catch (Throwable t) {
            // Cleared before cleanup so a half-joined instance is never driven by maintain.
            player = null;
            connection = null;
            try {
                disconnectNow(server, p, conn, details("Server Keeper join failed"));
            } catch (Throwable cleanup) {
                t.addSuppressed(cleanup);
            }
            // Only linkage errors and accessor cast failures are latched; any other failure lets
            // the next join try again.
            if (isStructural(t)) {
                // A version/loader mismatch is permanent for this build: latch it once so
                // later joins fail fast instead of re-trying the whole join.
                unsupportedReason = describe(t);
            }
            throw new Exception("Keeper join failed: " + describe(t), t);
        }
        log.info("Server Keeper '{}' ({}) joined as a server-side player (fake connection, not an authenticated account) at {} {} {} in {}.",
                name, uuid, cfg.x, cfg.y, cfg.z, dimensionName(level));
    }

    /** Removes the Keeper from the server and closes its fake connection. Idempotent. */
    public void leave(MinecraftServer server, String reason) {
        if (server == null) {
            return;
        }
        // A null or blank reason gets a default text.
        String why = (reason == null || reason.isBlank()) ? "Server Keeper stopped" : reason;
        // Snapshot, then clear. A second call finds nothing cached and only checks the player
        // list.
        ServerPlayer p = this.player;
        KeeperConnection c = this.connection;
        // Clear first so later calls see a consistent "not joined" state.
        this.player = null;
        this.connection = null;
        this.deathReported = false;
        boolean removedSomething = false;
        try {
            DisconnectionDetails d = details(why);
            UUID id = keeperUuid;
            ServerPlayer listed = (id == null) ? null : server.getPlayerList().getPlayer(id);
            // Another Keeper fake listed under the UUID is removed too. A real player with that
            // UUID fails the instanceof check and is kept.
            if (listed != null && listed != p
                    && listenerConnection(listed) instanceof KeeperConnection lc) {
                disconnectNow(server, listed, lc, d);
                removedSomething = true;
            }
            if (p != null || c != null) {
                disconnectNow(server, p, c, d);
                removedSomething = true;
            }
        } catch (Throwable t) {
            warnLimited("leave", "Server Keeper removal failed: " + describe(t));
        }
        // Logged only when something was actually removed, so repeated calls stay quiet.
        if (removedSomething) {
            log.info("Server Keeper left: {}", why);
        }
    }

    /**
     * Upkeep: detect death/disconnects and keep the server-owned entity invisible and
     * frozen. The Keeper intentionally has no chat, command, gameplay or input handling.
     *
     * @return {@code true} exactly once when a death is first observed this life;
     *         {@code false} otherwise.
     */
    public boolean maintain(MinecraftServer server, AddonConfig.Keeper cfg) {
        if (server == null || cfg == null) {
            return false;
        }
        try {
            ServerPlayer p = findLiveKeeper(server);
            // A captured disconnect wins over death handling; nothing else runs in that pass.
            if (applyPendingDisconnect(server) || p == null) {
                return false;
            }

            boolean died = false;
            // Dead means either still dying or already removed as KILLED.
            boolean dead = p.isDeadOrDying()
                    || (p.isRemoved() && p.getRemovalReason() == Entity.RemovalReason.KILLED);
            if (dead) {
                // The latch stays set while the Keeper remains dead, so a death without
                // auto-respawn is reported once across passes.
                if (!deathReported) {
                    deathReported = true;
                    died = true;
                    log.info("Server Keeper died.");
                }
                if (!cfg.autoRespawn) {
                    return died;
                }
                // Revive through vanilla respawn; enforceState() then restores health and
                // spectator mode on the fresh Keeper.
                ServerPlayer fresh = server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
                // Point the listener at the fresh instance so later lookups through the connection
                // reach it.
                if (fresh.connection != null) {
                    fresh.connection.player = fresh;
                }
                this.player = fresh;
                p = fresh;
                // Reset so the fresh life's death is reported again.
                this.deathReported = false;
                log.info("Server Keeper respawned.");
            } else if (p.isRemoved()) {
                // Removed by something other than death (e.g. a world tear-down). A removed entity
                // cannot be respawned, so drop it; a fresh player can be summoned later.
                leave(server, "Server Keeper entity was removed from the world");
                return false;
            }

            enforceState(server, p, cfg);
            // No movement packets arrive from the fake client, so chunk tracking is updated here
            // on every pass.
            p.level().getChunkSource().move(p);
            updateTabList(server, p);
            KeeperConnection c = this.connection;
            if (c != null) {
                c.drain();
            }
            return died;
        } catch (Throwable t) {
            warnLimited("maintain", "Server Keeper maintenance failed: " + describe(t));
            return false;
        }
    }

    /**
     * Hides the Keeper from one viewer when the optional tab-list display is disabled.
     */
    public void hideFrom(ServerPlayer viewer) {
        UUID id = keeperUuid;
        // With the tab display on there is nothing to hide. Neither the Keeper nor another fake is
        // sent the removal.
        if (id == null || viewer == null || viewer.connection == null || KeeperFlag.showInTab()) {
            return;
        }
        try {
            if (id.equals(viewer.getUUID()) || isKeeperPlayer(viewer)) {
                return;
            }
            viewer.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(id)));
        } catch (Throwable t) {
            warnLimited("hideFrom", "Server Keeper could not hide from " + viewer.getGameProfile().name()
                    + ": " + describe(t));
        }
    }

    /**
     * Broadcasts the vanilla tab-list "add player" entry for the Keeper to every player, so the
     * player appears in the tab list. {@code tabShown} gates repeats and is cleared while the
     * tab display is off, in which case the Keeper is hidden instead.
     */
    private void updateTabList(MinecraftServer server, ServerPlayer p) {
        // With the flag off, the removal is re-sent on every pass and the shown state is reset.
        if (!KeeperFlag.showInTab()) {
            // Defends against a KeeperFlag toggle between maintenance passes.
            hideFromAll(server);
            tabShown = false;
            return;
        }
        // The add entry is broadcast only once per shown period.
        if (tabShown) {
            return;
        }
        // One packet is built and reused for every viewer.
        ClientboundPlayerInfoUpdatePacket packet = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(p));
        // Iterates a copy, so sends cannot interfere with changes to the live player list.
        for (ServerPlayer viewer : List.copyOf(server.getPlayerList().getPlayers())) {
            try {
                if (viewer.connection != null && viewer != p && !isKeeperPlayer(viewer)) {
                    viewer.connection.send(packet);
                }
            } catch (Throwable t) {
                warnLimited("showToAll", "Server Keeper could not be shown to a player: " + describe(t));
            }
        }
        // Set even when some sends failed; those viewers are not retried.
        tabShown = true;
    }

    /** Removes the Keeper from every player's tab list so it leaves no entry behind. */
    private void hideFromAll(MinecraftServer server) {
        UUID id = keeperUuid;
        if (id == null) {
            return;
        }
        ClientboundPlayerInfoRemovePacket packet = new ClientboundPlayerInfoRemovePacket(List.of(id));
        // Iterates a copy of the player list; the Keeper itself and other fakes are skipped.
        for (ServerPlayer viewer : List.copyOf(server.getPlayerList().getPlayers())) {
            try {
                if (viewer.connection != null && !id.equals(viewer.getUUID())
                        && !isKeeperPlayer(viewer)) {
                    viewer.connection.send(packet);
                }
            } catch (Throwable t) {
                warnLimited("hideFromAll", "Server Keeper could not hide from a player: " + describe(t));
            }
        }
    }

    /**
     * Returns the listed Keeper only if it sits on a connected KeeperConnection. A real player
     * with the UUID gives null.
     */
    private ServerPlayer findLiveKeeper(MinecraftServer server) {
        UUID id = keeperUuid;
        if (id == null) {
            return null;
        }
        ServerPlayer listed = server.getPlayerList().getPlayer(id);
        if (listed == null) {
            return null;
        }
        if (listenerConnection(listed) instanceof KeeperConnection kc) {
            // Adopts whichever fake is listed (e.g. after a respawn) as the cached player and
            // connection.
            if (kc != this.connection || listed != this.player) {
                this.connection = kc;
                this.player = listed;
            }
            // A listed fake with a closed channel still gets cached but counts as not live.
            return kc.isConnected() ? listed : null;
        }
        return null;
    }

    /** Applies a disconnect the fake connection captured from an outgoing disconnect packet. */
    private boolean applyPendingDisconnect(MinecraftServer server) {
        KeeperConnection c = this.connection;
        if (c == null) {
            return false;
        }
        // Taking clears the capture, so each disconnect is applied once.
        DisconnectionDetails d = c.takePendingDisconnect();
        if (d == null) {
            return false;
        }
        ServerPlayer p = this.player;
        // Cleared before teardown so a concurrent status check sees "not joined".
        this.player = null;
        this.connection = null;
        this.deathReported = false;
        log.info("Server Keeper was disconnected by the server: {}",
                d.reason() == null ? "?" : d.reason().getString());
        disconnectNow(server, p, c, d);
        return true;
    }

    private void cleanupStale(MinecraftServer server, UUID uuid) {
        ServerPlayer oldPlayer = this.player;
        KeeperConnection oldConnection = this.connection;
        this.player = null;
        this.connection = null;
        DisconnectionDetails d = details("Server Keeper reconnecting");
        if (oldPlayer != null || oldConnection != null) {
            disconnectNow(server, oldPlayer, oldConnection, d);
        }
        ServerPlayer listed = server.getPlayerList().getPlayer(uuid);
        if (listed != null && listenerConnection(listed) instanceof KeeperConnection kc) {
            disconnectNow(server, listed, kc, d);
        }
    }

    /**
     * Removes this fake entity from the player list and its level and closes its fake channel.
     */
    private void disconnectNow(MinecraftServer server, ServerPlayer p, KeeperConnection c,
                               DisconnectionDetails d) {
        PlayerList list = server.getPlayerList();
        // Listing is checked before any removal. The vanilla disconnect path runs only for a
        // player still in the list.
        boolean listed = p != null && list.getPlayers().contains(p);
        if (c != null) {
            // Drops a stale capture so it cannot trigger a second removal later; closeQuietly
            // clears it again at the end.
            c.clearPendingDisconnect();
            if (listed) {
                try {
                    c.disconnect(d);
                } catch (Throwable t) {
                    warnLimited("disconnect", "Server Keeper channel close failed: " + describe(t));
                }
                try {
                    c.handleDisconnection();
                } catch (Throwable t) {
                    warnLimited("handleDisconnection", "Server Keeper disconnect handling failed: " + describe(t));
                }
            }
            // The channel is closed even when the player was never listed.
            c.closeQuietly();
        }
        if (p == null) {
            return;
        }
        // Checked again, since handleDisconnection may already have removed the player.
        if (list.getPlayers().contains(p)) {
            try {
                list.remove(p);
            } catch (Throwable t) {
                warnLimited("remove", "Server Keeper PlayerList.remove failed: " + describe(t));
            }
        }
        // Drop any leftover player-list references, even if PlayerList.remove failed.
        try {
            list.getPlayers().remove(p);
            // The two-argument remove drops the mapping only if it still points to {@code p}, so a
            // newer instance with the same UUID is kept.
            list.getPlayersByUUID().remove(p.getUUID(), p);
        } catch (Throwable t) {
            warnLimited("forget", "Server Keeper could not be dropped from the player list: " + describe(t));
        }
        try {
            // Skipped for an entity already removed or absent from its level.
            if (!p.isRemoved() && p.level().players().contains(p)) {
                p.level().removePlayerImmediately(p, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
            }
        } catch (Throwable t) {
            warnLimited("forgetLevel", "Server Keeper could not be dropped from the world: " + describe(t));
        }
    }

    /** Applies non‑negotiable Keeper restrictions and snaps an accidental move home. */
    private void enforceState(MinecraftServer server, ServerPlayer p, AddonConfig.Keeper cfg) {
        if (!p.isSpectator()) {
            p.setGameMode(GameType.SPECTATOR);
        }
        applySafetyFlags(p);
        // Only living Keepers are healed; dead ones are handled by maintain.
        if (p.isAlive() && p.getHealth() < p.getMaxHealth()) {
            p.setHealth(p.getMaxHealth());
        }
        if (p.isChangingDimension()) {
            // The fake connection never acknowledges a dimension change, so clear the flag here.
            p.hasChangedDimension();
        }
        // Keeps the idle timer at zero on every pass.
        p.resetLastActionTime();

        ServerLevel target = resolveLevel(server, cfg.dimension);
        // Squared distance: 3 blocks away gives 9 > 4 and snaps home; 1.5 blocks gives 2.25 and
        // stays.
        if (p.level() != target || p.distanceToSqr(cfg.x, cfg.y, cfg.z) > MAX_DRIFT_SQR) {
            teleportHome(p, target, cfg);
        }
    }

    /** Immediately places the fake entity at the configured position. */
    private static void teleportHome(ServerPlayer p, ServerLevel level, AddonConfig.Keeper cfg) {
        // Captured before the teleport, which changes p.level().
        boolean crossDimension = p.level() != level;
        // Cleared so no leftover velocity carries the entity away from home.
        p.setDeltaMovement(0.0, 0.0, 0.0);
        // An empty relative set means the coordinates are absolute; the current rotation is kept.
        p.teleportTo(level, cfg.x, cfg.y, cfg.z, Set.of(), p.getYRot(), p.getXRot(), true);
        if (crossDimension || p.isChangingDimension()) {
            p.hasChangedDimension();
        }
        p.level().getChunkSource().move(p);
    }

    /**
     * Applied at join, again after the game mode change, and on every maintenance pass.
     */
    private static void applySafetyFlags(ServerPlayer p) {
        if (!p.isInvulnerable()) {
            p.setInvulnerable(true);
        }
        if (!p.isNoGravity()) {
            p.setNoGravity(true);
        }
        if (!p.isSilent()) {
            p.setSilent(true);
        }
        if (!p.isInvisible()) {
            p.setInvisible(true);
        }
    }

    private static ClientInformation hiddenClientInformation() {
        ClientInformation def = ClientInformation.createDefault();
        // Default client settings with chat hidden and the boolean options turned off.
        return new ClientInformation(
                def.language(),
                def.viewDistance(),
                ChatVisiblity.HIDDEN,
                false,
                def.modelCustomisation(),
                def.mainHand(),
                false,
                false,
                def.particleStatus()
        );
    }

    /** Resolves a configured dimension id, falling back to the overworld with a targeted warning. */
    private ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        // A null id is treated as blank. Trimming and lowercasing let " Minecraft:The_Nether "
        // resolve as "minecraft:the_nether".
        String raw = dimension == null ? "" : dimension.trim().toLowerCase(Locale.ROOT);
        ServerLevel level = null;
        try {
            Identifier id = Identifier.tryParse(raw);
            if (id != null) {
                level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            }
        } catch (Throwable ignored) {
        }
        if (level != null) {
            return level;
        }
        // The throttle key includes the id, so each unresolved dimension warns at most once a
        // minute.
        warnLimited("dimension:" + raw, "Server Keeper dimension '" + raw
                + "' not found; using the overworld.");
        ServerLevel overworld = server.overworld();
        // Falls back to the overworld key lookup when server.overworld() yields null.
        return overworld != null ? overworld : server.getLevel(Level.OVERWORLD);
    }

    private static String dimensionName(ServerLevel level) {
        try {
            return level.dimension().identifier().toString();
        } catch (Throwable ignored) {
            return String.valueOf(level);
        }
    }

    private static Connection listenerConnection(ServerPlayer p) {
        if (p == null || p.connection == null) {
            return null;
        }
        // Throws ClassCastException when the accessor mixin is missing; isStructural matches that
        // by the interface name in the message.
        return ((ServerCommonPacketListenerImplAccessor) p.connection).simpleaddons$getConnection();
    }

    private static DisconnectionDetails details(String reason) {
        return new DisconnectionDetails(Component.literal(reason));
    }

    /**
     * `null` if the Keeper mode is usable on this server; otherwise a human reason. Checks
     * the capabilities required by this fake-player design.
     */
    private String probe() {
        // Only the first call probes; its result, including null, is cached for good.
        String reason = unsupportedReason;
        if (reason == null && !probed) {
            try {
                // Check that EmbeddedChannel is available, without initialising it.
                Class.forName("io.netty.channel.embedded.EmbeddedChannel", false, FabricKeeper.class.getClassLoader());
                // The mixin makes Connection implement the accessor interface; if the mixin was
                // not applied, the assignability check fails.
                if (!ConnectionAccessor.class.isAssignableFrom(Connection.class)) {
                    reason = "Connection accessor mixin was not applied";
                } else if (!ServerCommonPacketListenerImplAccessor.class
                        .isAssignableFrom(ServerCommonPacketListenerImpl.class)) {
                    reason = "packet listener accessor mixin was not applied";
                }
            } catch (Throwable t) {
                reason = describe(t);
            }
            unsupportedReason = reason;
            probed = true;
        }
        return reason;
    }

    /** Whether {@code t} (or any cause) is structural drift — permanent for this build, never retried. */
    private static boolean isStructural(Throwable t) {
        // Walks the whole cause chain, so a wrapped linkage error still counts.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof LinkageError) {
                return true;
            }
            // String.valueOf turns a null message into "null" rather than throwing.
            if (c instanceof ClassCastException && String.valueOf(c.getMessage()).contains("Accessor")) {
                return true;
            }
        }
        return false;
    }

    private static String describe(Throwable t) {
        String msg = t.getMessage();
        // Example: an exception with message "boom" gives "IllegalStateException: boom"; a blank
        // message gives only the class name.
        return t.getClass().getSimpleName() + (msg == null || msg.isBlank() ? "" : ": " + msg);
    }

    /**
     * The first warning for a key is always logged; repeats inside the interval are dropped, not
     * queued.
     */
    private void warnLimited(String key, String message) {
        long now = System.currentTimeMillis();
        Long last = lastWarnAt.get(key);
        if (last != null && now - last < WARN_INTERVAL_MS) {
            return;
        }
        lastWarnAt.put(key, now);
        log.warn(message);
    }
}

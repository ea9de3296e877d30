/*
 * Adds a server-side player to a running Paper server's player list and keeps it from timing out,
 * using only reflection. `create()` resolves every class, constructor, method and field once
 * through the server's own class loader, and turns any failure into `Unavailable`. `join()` builds
 * a profile, client settings and a `ServerPlayer`, then attaches them to a `Connection` whose
 * channel is an `EmbeddedChannel`. That channel holds a proxy outbound handler that drops every
 * write, and the whole set is handed to `PlayerList.placeNewPlayer`. A successful join stores the
 * channel, player handle and UUID. `keepAlive` and `forceRemove` act on that state, `close` clears
 * it, and `keepAlive` and `forceRemove` do nothing before a successful join.
 */
package tamir.simpleaddons.paper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Puts the Keeper into the player list as a server-side player.
 *
 * <p>All server internals are resolved by reflection; the player is attached to a
 * dummy {@code Connection} backed by an {@code EmbeddedChannel} whose outbound
 * packets are discarded.</p>
 */
final class KeeperJoiner {

    /** Could not be set up on this server build; the Keeper will not join. */
    static final class Unavailable extends Exception {
        Unavailable(String message, Throwable cause) { super(message, cause); }
    }

    /** Build a joiner, resolving every reflective handle up front. */
    static KeeperJoiner create() throws Unavailable {
        // Catches `Throwable` rather than only reflective exceptions, so linkage errors from a
        // missing class also become `Unavailable`.
        try {
            return new KeeperJoiner();
        } catch (Throwable t) {
            // `describe` unwraps an `InvocationTargetException`, so the message names the
            // exception thrown inside the server call.
            throw new Unavailable(describe(t), t);
        }
    }

    // --- class loaders & entry points -----------------------------------
    private final ClassLoader loader;
    /**
     * The internal server object returned by `getServer()` on the Bukkit server; its class loader
     * is used for every later lookup.
     */
    private final Object server;
    /**
     * Fetched once here and shared by `join`, `removeQuietly` and the duplicate check.
     */
    private final Object playerList;            // PlayerList

    // --- constructors & factory methods ---------------------------------
    private final Constructor<?> serverPlayerCtor;   // (MinecraftServer, ServerLevel, GameProfile, ClientInformation)
    /**
     * The parameter types must match exactly; if the record's component list changes,
     * `getConstructor` throws and `create()` fails.
     */
    private final Constructor<?> clientInfoCtor;     // record constructor, all 9 components
    private final Constructor<?> cookieCtor;         // (GameProfile, int, ClientInformation, boolean)
    private final Constructor<?> connectionCtor;     // (PacketFlow)
    private final Constructor<?> profileCtor;        // (UUID, String)
    private final Constructor<?> embeddedCtor;       // (ChannelHandler...)

    /**
     * Built once and passed to `newInstance` on every join, so each joined player gets the same
     * client settings.
     */
    private final Object[] clientInfoArgs;           // cached record arguments
    private final Object serverbound;                // PacketFlow.SERVERBOUND

    // --- methods --------------------------------------------------------
    private final Method placeNewPlayer;       // PlayerList.placeNewPlayer
    private final Method getPlayer;            // PlayerList.getPlayer(UUID)
    /**
     * Null when no public one-argument `remove(ServerPlayer)` exists; `removeQuietly` then does
     * nothing.
     */
    private final Method removePlayer;         // PlayerList.remove(ServerPlayer)
    private final Method resetLastActionTime;  // ServerPlayer.resetLastActionTime
    private final Method channelClose;         // Channel.close
    private final Method runPendingTasks;      // EmbeddedChannel.runPendingTasks
    private final Method releaseOutbound;      // EmbeddedChannel.releaseOutbound
    private final Method utilGetMillis;        // Util.getMillis (keep-alive clock)

    // --- fields ---------------------------------------------------------
    private final Field connectionChannel;     // Connection.channel
    /**
     * Null when `Connection` has no such field; `join` then skips setting the address.
     */
    private final Field connectionAddress;     // Connection.address (optional)
    private final Field playerConnection;      // ServerPlayer.connection
    /**
     * Both keep-alive fields are optional, and `keepAlive` checks their types before writing.
     */
    private final Field keepAlivePending;      // ServerCommonPacketListenerImpl
    private final Field keepAliveTime;         // ServerCommonPacketListenerImpl

    // --- Netty glue -----------------------------------------------------
    private final Class<?> channelHandler;
    private final Class<?> outboundHandler;
    /**
     * One handler instance backs the outbound proxy of every joined channel.
     */
    private final SinkHandler sink;

    // --- live state, valid only while a Keeper is joined ----------------
    private Object channel;
    private Object handle;                     // ServerPlayer
    private UUID uuid;

    /**
     * `loader` must be assigned before the first `cls` call, because `cls` resolves names through
     * it.
     */
    private KeeperJoiner() throws ReflectiveOperationException {
        Object craftServer = Bukkit.getServer();
        this.server = craftServer.getClass().getMethod("getServer").invoke(craftServer);
        this.loader = server.getClass().getClassLoader();

        Class<?> mcServer = cls("net.minecraft.server.MinecraftServer");
        Class<?> serverLevel = cls("net.minecraft.server.level.ServerLevel");
        Class<?> serverPlayer = cls("net.minecraft.server.level.ServerPlayer");
        Class<?> clientInfo = cls("net.minecraft.server.level.ClientInformation");
        Class<?> chatVisibility = cls("net.minecraft.world.entity.player.ChatVisiblity");
        Class<?> arm = cls("net.minecraft.world.entity.HumanoidArm");
        Class<?> particles = cls("net.minecraft.server.level.ParticleStatus");
        Class<?> gameProfile = cls("com.mojang.authlib.GameProfile");
        Class<?> connection = cls("net.minecraft.network.Connection");
        Class<?> packetFlow = cls("net.minecraft.network.protocol.PacketFlow");
        Class<?> cookie = cls("net.minecraft.server.network.CommonListenerCookie");
        Class<?> playerListClass = cls("net.minecraft.server.players.PlayerList");
        Class<?> common = cls("net.minecraft.server.network.ServerCommonPacketListenerImpl");
        Class<?> embedded = cls("io.netty.channel.embedded.EmbeddedChannel");
        Class<?> nettyChannel = cls("io.netty.channel.Channel");
        this.channelHandler = cls("io.netty.channel.ChannelHandler");
        this.outboundHandler = cls("io.netty.channel.ChannelOutboundHandler");

        this.playerList = mcServer.getMethod("getPlayerList").invoke(server);

        serverPlayerCtor = serverPlayer.getConstructor(mcServer, serverLevel, gameProfile, clientInfo);
        clientInfoCtor = clientInfo.getConstructor(
                String.class, int.class, chatVisibility, boolean.class, int.class, arm, boolean.class, boolean.class, particles);
        // Values are in the order of the constructor's parameters; `constant` throws
        // `NoSuchFieldException` if an enum constant is missing, which fails `create()`.
        clientInfoArgs = new Object[] {
                "en_us", 2, constant(chatVisibility, "FULL"), true, 0, constant(arm, "RIGHT"), false, false,
                constant(particles, "ALL")
        };
        cookieCtor = cookie.getConstructor(gameProfile, int.class, clientInfo, boolean.class);
        connectionCtor = connection.getConstructor(packetFlow);
        serverbound = constant(packetFlow, "SERVERBOUND");
        profileCtor = gameProfile.getConstructor(UUID.class, String.class);
        // The varargs constructor takes `ChannelHandler[]`. The class is only known reflectively,
        // so its array type is obtained from a zero-length instance.
        embeddedCtor = embedded.getConstructor(Array.newInstance(channelHandler, 0).getClass());

        placeNewPlayer = playerListClass.getMethod("placeNewPlayer", connection, serverPlayer, cookie);
        getPlayer = playerListClass.getMethod("getPlayer", UUID.class);
        // Matches the parameter type exactly and returns null instead of throwing when nothing
        // matches.
        removePlayer = findSingleArg(playerListClass, "remove", serverPlayer);
        resetLastActionTime = serverPlayer.getMethod("resetLastActionTime");
        channelClose = nettyChannel.getMethod("close");
        runPendingTasks = optionalMethod(embedded, "runPendingTasks");
        releaseOutbound = optionalMethod(embedded, "releaseOutbound");
        Method millis;
        // Without `Util.getMillis` the joiner still works, but `keepAlive` skips refreshing the
        // keep-alive time.
        try {
            millis = cls("net.minecraft.util.Util").getMethod("getMillis");
        } catch (ReflectiveOperationException ignored) {
            millis = null;
        }
        utilGetMillis = millis;

        // The channel field is required, whereas the address field is optional.
        connectionChannel = field(connection, "channel");
        connectionAddress = optionalField(connection, "address");
        playerConnection = serverPlayer.getField("connection");
        keepAlivePending = optionalField(common, "keepAlivePending");
        keepAliveTime = optionalField(common, "keepAliveTime");

        // Resolves the Netty methods the sink forwards to; a failure here also makes `create()`
        // fail.
        this.sink = new SinkHandler(loader);
    }

    /** Places the Keeper and returns its visible Bukkit player object. */
    Player join(UUID id, String name, World world) throws Exception {
        // Refuses to place a second entry under a UUID that is already in the list.
        if (getPlayer.invoke(playerList, id) != null) {
            throw new IllegalStateException("a player with the Keeper's UUID is already in the player list");
        }
        // `getHandle()` on the Bukkit world yields the internal level object that the
        // `ServerPlayer` constructor needs.
        Object level = world.getClass().getMethod("getHandle").invoke(world);
        Object profile = profileCtor.newInstance(id, name);
        Object info = clientInfoCtor.newInstance(clientInfoArgs);
        Object player = serverPlayerCtor.newInstance(server, level, profile, info);

        Object connection = connectionCtor.newInstance(serverbound);
        // A one-element handler array holding a proxy of `ChannelOutboundHandler` that delegates
        // every call to `sink`.
        Object handlers = Array.newInstance(channelHandler, 1);
        Array.set(handlers, 0, Proxy.newProxyInstance(
                outboundHandler.getClassLoader(), new Class<?>[] {outboundHandler}, sink));
        Object ch = embeddedCtor.newInstance(handlers);
        // The `Connection` constructor takes only a packet flow, so the embedded channel is
        // written into its field directly; later sends then pass through the sink.
        connectionChannel.set(connection, ch);
        if (connectionAddress != null) {
            connectionAddress.set(connection, new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565));
        }

        Object cookie = cookieCtor.newInstance(profile, 0, info, false);
        try {
            // If placement throws, the player is removed only if the list still maps the UUID to
            // this same object. The channel is then closed and the server's own exception is
            // rethrown.
            placeNewPlayer.invoke(playerList, connection, player, cookie);
        } catch (InvocationTargetException e) {
            removeQuietly(player, id);
            closeQuietly(ch);
            throw unwrap(e);
        }

        // Bind the player's game listener to the dummy connection as its packet
        // and disconnect listener, where the field types allow it.
        try {
            Object listener = playerConnection.get(player);
            Field packetListener = optionalField(connection.getClass(), "packetListener");
            Field disconnectListener = optionalField(connection.getClass(), "disconnectListener");
            // The `isInstance` checks prevent `Field.set` from throwing when the listener type
            // does not fit the field.
            if (listener != null && packetListener != null && packetListener.getType().isInstance(listener)) {
                packetListener.set(connection, listener);
            }
            if (listener != null && disconnectListener != null
                    && disconnectListener.getType().isInstance(listener)) {
                disconnectListener.set(connection, listener);
            }
        } catch (Throwable ignored) {
            // Optional; joining does not depend on it.
        }

        // Confirms through Bukkit that the placement took effect; otherwise the partial join is
        // undone.
        Player bukkit = Bukkit.getPlayer(id);
        if (bukkit == null) {
            removeQuietly(player, id);
            closeQuietly(ch);
            throw new IllegalStateException("the Keeper did not appear in the player list");
        }

        // Live state is stored last, so `active()` reports true only after every check has passed.
        this.channel = ch;
        this.handle = player;
        this.uuid = id;
        return bukkit;
    }

    /** Whether a Keeper is currently joined. */
    boolean active() { return handle != null; }

    /** Resets the Keeper's idle and keep-alive timers. */
    void keepAlive() {
        // `handle` is read once into a local, so the rest of the method uses one value even if
        // `close` clears the field meanwhile.
        Object h = handle;
        if (h == null) return;
        // Each step has its own `try`, so a failure in one does not skip the later ones.
        try { resetLastActionTime.invoke(h); } catch (Throwable ignored) {}
        try {
            Object listener = playerConnection.get(h);
            if (listener != null) {
                // `setBoolean` throws on a field of another type, so the declared type is checked
                // first.
                if (keepAlivePending != null && keepAlivePending.getType() == boolean.class) {
                    keepAlivePending.setBoolean(listener, false);
                }
                if (keepAliveTime != null && keepAliveTime.getType() == long.class
                        && utilGetMillis != null) {
                    // Stores the current clock value; for example, if `getMillis` returns 120000,
                    // `keepAliveTime` becomes 120000, so the time since the last keep-alive
                    // restarts from zero.
                    keepAliveTime.setLong(listener, (long) utilGetMillis.invoke(null));
                }
            }
        } catch (Throwable ignored) {}

        Object ch = channel;
        if (ch != null) {
            // Drain the embedded channel's pending tasks and outbound buffer.
            try {
                // Pending tasks run first because they may queue writes, then anything left in the
                // outbound buffer is released.
                if (runPendingTasks != null) runPendingTasks.invoke(ch);
                if (releaseOutbound != null) releaseOutbound.invoke(ch);
            } catch (Throwable ignored) {}
        }
    }

    /** Removes the Keeper from the player list now. */
    void forceRemove() {
        // After `close` both fields are null, so this does nothing.
        if (handle != null && uuid != null) removeQuietly(handle, uuid);
    }

    /** Clears the live state and tears down the dummy channel. */
    void close() {
        // Fields are cleared before the channel is closed, so `active()` is false afterwards
        // whatever the close does.
        Object ch = channel;
        channel = null;
        handle = null;
        uuid = null;
        if (ch != null) closeQuietly(ch);
    }

    // --------------------------------------------------------------------

    private Class<?> cls(String name) throws ClassNotFoundException {
        // `initialize` is false, so lookups load classes without running their static
        // initializers.
        return Class.forName(name, false, loader);
    }

    /**
     * Searches constants by `Enum.name()`; a non-enum class gives null from `getEnumConstants` and
     * ends in the same `NoSuchFieldException`.
     */
    private static Object constant(Class<?> enumClass, String name) throws NoSuchFieldException {
        Object[] values = enumClass.getEnumConstants();
        if (values != null) {
            for (Object o : values) {
                if (((Enum<?>) o).name().equals(name)) return o;
            }
        }
        throw new NoSuchFieldException(enumClass.getName() + "." + name);
    }

    /**
     * The required counterpart of `optionalField`, throwing instead of returning null.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = optionalField(c, name);
        if (f == null) throw new NoSuchFieldException(c.getName() + "." + name);
        return f;
    }

    /**
     * Walks up the superclass chain, so a field declared in a parent is found after the subclass
     * lookup throws `NoSuchFieldException`. A `RuntimeException` from `setAccessible` stops the
     * search and returns null.
     */
    private static Field optionalField(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Finds only public methods that take no arguments.
     */
    private static Method optionalMethod(Class<?> c, String name) {
        try { return c.getMethod(name); }
        catch (NoSuchMethodException e) { return null; }
    }

    /**
     * Uses `==` on the parameter type, so an overload taking a supertype is not chosen; the first
     * match in `getMethods()` order wins.
     */
    private static Method findSingleArg(Class<?> c, String name, Class<?> arg) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name)
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == arg) return m;
        }
        return null;
    }

    /** Best-effort roster cleanup. Never throws. */
    private void removeQuietly(Object player, UUID id) {
        try {
            // The identity check prevents removing a different player that holds the same UUID.
            if (removePlayer != null && getPlayer.invoke(playerList, id) == player) {
                removePlayer.invoke(playerList, player);
            }
        } catch (Throwable ignored) {
        }
    }

    private void closeQuietly(Object ch) {
        try { channelClose.invoke(ch); } catch (Throwable ignored) {}
    }

    /**
     * An `Exception` cause is returned as is; an `Error` or other `Throwable` is wrapped, and a
     * null cause gives the message "null".
     */
    private static Exception unwrap(InvocationTargetException e) {
        Throwable c = e.getCause();
        return c instanceof Exception x ? x : new Exception(String.valueOf(c), c);
    }

    /**
     * For example, an `InvocationTargetException` wrapping `NoSuchMethodException("x")` yields
     * "NoSuchMethodException: x"; with a null message only the simple name is returned.
     */
    static String describe(Throwable t) {
        Throwable c = t instanceof InvocationTargetException ite
                && ite.getCause() != null ? ite.getCause() : t;
        return c.getClass().getSimpleName() + (c.getMessage() == null ? "" : ": " + c.getMessage());
    }

    /**
     * An outbound handler whose written packets go nowhere.
     *
     * <p>Each written message is released and its promise completed, so the
     * {@code EmbeddedChannel} does not keep it. Other outbound operations are
     * passed on to the context.</p>
     *
     * <p>Implemented as a dynamic proxy of {@code ChannelOutboundHandler}.</p>
     */
    private static final class SinkHandler implements InvocationHandler {
        private final Method release;
        private final Method trySuccess;
        private final Method ctxRead;
        private final Method ctxClose;
        private final Method ctxDisconnect;
        private final Method ctxDeregister;
        private final Method ctxBind;
        private final Method ctxConnect;

        /**
         * Resolved once through the server's loader so the `Method` objects match the channel's
         * own Netty classes.
         */
        SinkHandler(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> ctx = Class.forName("io.netty.channel.ChannelHandlerContext", false, loader);
            Class<?> promise = Class.forName("io.netty.channel.ChannelPromise", false, loader);
            this.release = Class.forName("io.netty.util.ReferenceCountUtil", false, loader)
                    .getMethod("release", Object.class);
            this.trySuccess = promise.getMethod("trySuccess");
            this.ctxRead = ctx.getMethod("read");
            this.ctxClose = ctx.getMethod("close", promise);
            this.ctxDisconnect = ctx.getMethod("disconnect", promise);
            this.ctxDeregister = ctx.getMethod("deregister", promise);
            this.ctxBind = ctx.getMethod("bind", SocketAddress.class, promise);
            this.ctxConnect = ctx.getMethod("connect", SocketAddress.class, SocketAddress.class, promise);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Dispatches on method name alone; the `args` indexes used below follow each
            // `ChannelOutboundHandler` signature.
            return switch (method.getName()) {
                case "write" -> {
                    // args: (ctx, msg, promise)
                    try { release.invoke(null, args[1]); } catch (Throwable ignored) {}
                    // `trySuccess` does not throw if the promise was already completed.
                    trySuccess.invoke(args[2]);
                    yield null;
                }
                // Lifecycle operations are forwarded to the context, so closing the embedded
                // channel through `closeQuietly` still takes effect.
                case "read" -> { ctxRead.invoke(args[0]); yield null; }
                case "close" -> { ctxClose.invoke(args[0], args[1]); yield null; }
                case "disconnect" -> { ctxDisconnect.invoke(args[0], args[1]); yield null; }
                case "deregister" -> { ctxDeregister.invoke(args[0], args[1]); yield null; }
                case "bind" -> { ctxBind.invoke(args[0], args[1], args[2]); yield null; }
                case "connect" -> { ctxConnect.invoke(args[0], args[1], args[2], args[3]); yield null; }
                // Identity-based equality and hash code, since the proxy has no other state to
                // compare.
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "SimpleAddonsKeeperSink";
                // Every other call, such as `flush` or `exceptionCaught`, returns null and is not
                // forwarded.
                default -> null; // handlerAdded, handlerRemoved, exceptionCaught, flush, ...
            };
        }
    }
}

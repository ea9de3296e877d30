// Stand-in for a Paper server: a plain in-memory server (one world, players, entities, scheduler,
// plugin manager, plugin.yml commands) that loads the add-on as Paper would and runs it at 20 ticks
// a second on its own thread, taking console lines between ticks. Not Paper's code.
package host.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import tamir.simpleeco.SimpleEco;

/**
 * Runs an in-memory Bukkit server: start() loads SimpleEco when enabled and the main class named
 * in plugin.yml, enables them, fires ServerLoadEvent and then ticks on its own thread, where lines
 * given to submit() run one per tick, unlike a vanilla or Paper server, which runs every pending
 * console command in the same tick.
 */
public class PaperServer implements Server {
    private final Path dir;
    private final boolean withEco;
    private final long tickNanos;
    private final Consumer<String> out;
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world", NamespacedKey.minecraft("overworld"));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Permissions plugin.yml grants to everyone (default: true). */
    private final Set<String> everyone = new HashSet<>();
    private final ConcurrentLinkedQueue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<Long> tickTimes = new ArrayDeque<>();
    private final ArrayDeque<Long> tickStarts = new ArrayDeque<>();
    private final Console console = new Console(this);
    /** The server internals that getServer() hands to plugins. */
    private final PaperGame game;
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong done = new AtomicLong();
    private volatile boolean running;
    private volatile long ticks;
    private volatile long waitUntilTick;
    private volatile long lastLineTick;
    private Thread thread;

    /** The console: every permission, messages to the output. */
    final CommandSender consoleSender = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(Component m) { out(plain(m)); }
        @Override public boolean hasPermission(String p) { return true; }
    };

    /**
     * @param dir the server root (plugins/ goes there)
     * @param withEco whether the companion plugin SimpleEco is installed
     * @param tickMillis the length of a tick (50 on a real server)
     * @param out where log lines and chat go
     */
    public PaperServer(Path dir, boolean withEco, long tickMillis, Consumer<String> out) {
        this.dir = dir;
        this.withEco = withEco;
        this.tickNanos = tickMillis * 1_000_000L;
        this.out = out;
        this.game = new PaperGame(this, dir.resolve("world"));
        world.setHandle(game.overworld());
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    void out(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    /** Loads and enables SimpleEco (unless absent) and the plugin of plugin.yml, fires ServerLoadEvent, starts ticking. */
    public void start() {
        Bukkit.setServer(this);
        world.getChunkAt(0, 0);
        if (withEco) load(new SimpleEco(), "SimpleEco", List.of());
        Map<String, String> yml = readPluginYml();
        List<String> names = new ArrayList<>();
        yml.forEach((k, v) -> {
            String[] p = k.split("/");
            if (p.length == 2 && p[0].equals("commands")) names.add(p[1]);
            // Only a permission whose default is true is collected for everyone; Bukkit also
            // honours the op, not op and false defaults, which this stub does not record.
            if (p.length == 3 && p[0].equals("permissions") && p[2].equals("default") && v.equals("true")) everyone.add(p[1]);
        });
        try {
            JavaPlugin main = (JavaPlugin) Class.forName(yml.get("main")).getDeclaredConstructor().newInstance();
            load(main, yml.get("name"), names);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plugin's main class " + yml.get("main"), e);
        }
        for (Plugin p : plugins.getPlugins()) plugins.enablePlugin(p);
        plugins.callEvent(new ServerLoadEvent());
        out("Done: the server is running (" + plugins.getPlugins().size() + " plugins). Type stop to end.");
        running = true;
        thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    JavaPlugin load(JavaPlugin p, String name, List<String> commandNames) {
        File folder = dir.resolve("plugins").resolve(name).toFile();
        p.init(this, name, folder, commandNames, this::out);
        for (PluginCommand c : p.commands()) commands.put(c.getName(), c);
        plugins.addPlugin(p);
        return p;
    }

    /** plugin.yml as path -> value ("commands/simpleaddons/usage"), read from the class path. */
    static Map<String, String> readPluginYml() {
        // Only indented key: value lines are read, with one quote stripped at either end of a
        // value; YAML lists, flow mappings and multi-line values, which the YAML parser Bukkit
        // uses accepts, are not understood here.
        Map<String, String> out = new LinkedHashMap<>();
        try (InputStream in = PaperServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            List<String> path = new ArrayList<>();
            List<Integer> indents = new ArrayList<>();
            for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String line = raw.stripTrailing();
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                int indent = line.length() - line.stripLeading().length();
                while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                    indents.remove(indents.size() - 1);
                    path.remove(path.size() - 1);
                }
                int colon = line.indexOf(':');
                path.add(line.substring(indent, colon).trim());
                indents.add(indent);
                String value = line.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", "");
                out.put(String.join("/", path), value);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Queues a console line; it runs on the server thread between two ticks. */
    public void submit(String line) {
        submitted.incrementAndGet();
        consoleLines.add(line);
    }

    /** Waits until every queued console line (and wait) has run and two more ticks have passed, or the server stopped. */
    public void awaitIdle() throws InterruptedException {
        while (running && (done.get() < submitted.get() || ticks < Math.max(waitUntilTick, lastLineTick + 2))) Thread.sleep(2);
    }

    /** Waits for the server thread to end. */
    public void join() throws InterruptedException {
        if (thread != null) thread.join();
    }

    public boolean isRunning() { return running; }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            // One console line per tick, as typed: what it schedules runs before the next line.
            String line = running && ticks >= waitUntilTick ? consoleLines.poll() : null;
            if (line != null) {
                try {
                    console.run(line);
                } catch (Throwable t) {
                    out("Console line failed: " + line + " (" + t + ")");
                }
                lastLineTick = ticks;
                done.incrementAndGet();
            }
            if (!running) break;
            tick();
            next += tickNanos;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    running = false;
                }
            } else {
                // A late tick resets the schedule to now, so lost time is never made up, unlike
                // the vanilla server loop, which runs extra ticks to catch up after a short lag.
                next = System.nanoTime();
            }
        }
        shutdown();
    }

    /** One game tick: due tasks, then the world's entities and chunks. */
    void tick() {
        long t0 = System.nanoTime();
        ticks++;
        scheduler.tick();
        game.tickServer();
        game.runAllTasks();
        for (var e : world.getEntities()) if (e.getLocation().getChunk().isLoaded()) e.tick();
        for (var c : world.getLoadedChunks()) {
            for (Player p : players.values()) {
                if (p.getLocation().getChunk() == c) c.addInhabitedTime(1);
            }
        }
        tickTimes.addLast(System.nanoTime() - t0);
        tickStarts.addLast(t0);
        if (tickTimes.size() > 100) tickTimes.removeFirst();
        if (tickStarts.size() > 101) tickStarts.removeFirst();
    }

    void waitTicks(long n) { waitUntilTick = ticks + n; }

    void stopLater() { running = false; }

    private void shutdown() {
        out("Stopping the server");
        List<Plugin> all = plugins.getPlugins();
        for (int i = all.size() - 1; i >= 0; i--) plugins.disablePlugin(all.get(i));
        scheduler.shutdown();
        out("Server stopped");
    }

    /** Ticks per second over the last (up to) 100 ticks. */
    double tps() {
        if (tickStarts.size() < 2) return 20.0;
        double secs = (tickStarts.getLast() - tickStarts.getFirst()) / 1e9;
        return Math.min(20.0 * (50_000_000.0 / tickNanos), (tickStarts.size() - 1) / secs);
    }

    World world() { return world; }
    PaperGame game() { return game; }
    Console console() { return console; }
    Map<UUID, Player> players() { return players; }
    Map<String, PluginCommand> commands() { return commands; }
    Set<String> everyone() { return everyone; }
    Consumer<String> chatSink() { return this::out; }

    // ---------------------------------------------------------------- Server

    /** The Minecraft server behind this one, as a real server's getServer() gives it. */
    public MinecraftServer getServer() { return game; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(NamespacedKey key) { return world.getKey().equals(key) ? world : null; }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public double getAverageTickTime() {
        return tickTimes.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }
    static List<String> words(String s) { return new ArrayList<>(Arrays.asList(s.trim().split("\\s+"))); }
}

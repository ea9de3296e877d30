// Stand-in for Minecraft's MinecraftServer: levels, player list, commands, tasks for the server thread and one tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = createPlayerList();
    private final Commands commands = new Commands();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;
    private int emptyTicks;

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** Makes the player list at construction; a server host may hand in its own (Paper's join and quit events). */
    protected PlayerList createPlayerList() {
        return new PlayerList(this);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Average length of the last 100 ticks. */
    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimesNanos) sum += t;
        return sum / tickTimesNanos.length;
    }

    /** Posts a task to the server thread; it runs in the next pause between ticks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        serverThread = thread;
    }

    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public boolean isRunning() {
        return running;
    }

    /** Stops the server loop after this tick. */
    public void halt(boolean wait) {
        running = false;
    }

    /** Seconds without players after which the server stops ticking; 0 never pauses. */
    public int pauseWhenEmptySeconds() {
        return 0;
    }

    /** One tick: levels, then connections; nothing while paused because nobody is online. */
    public void tickServer() {
        long start = System.nanoTime();
        emptyTicks = playerList.getPlayerCount() == 0 ? emptyTicks + 1 : 0;
        if (pauseWhenEmptySeconds() > 0 && emptyTicks >= pauseWhenEmptySeconds() * 20) return;
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) {
            if (p.connection != null) p.connection.tick();
        }
        endTick();
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    /** Hook at the end of a tick, where the mod loader's tick event goes. */
    protected void endTick() {
    }

    /** Everyone is disconnected. */
    public void stopServer() {
        LOGGER.info("Stopping server");
        playerList.removeAll();
    }

    /** What the server list ping shows, built from the player list. */
    public ServerStatus getStatus() {
        List<NameAndId> sample = new ArrayList<>();
        for (ServerPlayer p : playerList.getPlayers()) {
            if (p.clientInformation().allowsListing()) sample.add(p.nameAndId());
        }
        return new ServerStatus(Optional.of(
                new ServerStatus.Players(playerList.getMaxPlayers(), playerList.getPlayerCount(), sample)));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString().replaceAll("\u00A7.", ""));
    }
}

// Stand-in host: the Fabric dedicated server's game side. Sets up the loader state, starts the mods,
// runs the stand-in server at 20 ticks a second on its own thread and reads console lines (see README, "Fabric host").
package host.fabric.game;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Unlike a real Fabric dedicated server, where the loader finds the mods and the vanilla main loop
 * drives the ticks, this host sets up the loader state itself and initializes the mods by hand. It
 * runs its own 50 ms tick loop and reads console lines between ticks.
 */
public final class GameHost {
    private final Path serverDir;
    private final boolean companion;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final java.util.Map<String, ConsoleConnection> connections = new java.util.HashMap<>();
    private final long[] tickStarts = new long[100];
    private Logger log;
    private DedicatedServer server;
    private long resumeAt;
    private long ticks;
    private boolean stopping;

    private GameHost(Path serverDir, boolean companion) {
        this.serverDir = serverDir;
        this.companion = companion;
    }

    /** Called by the launcher inside its transforming class loader; returns once the server has stopped. */
    public static void run(Path serverDir, boolean companionLoaded, List<String> mainEntrypoints, BufferedReader console)
            throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        new GameHost(serverDir, companionLoaded).start(mainEntrypoints, console);
    }

    static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Text without its colour codes. */
    static String plain(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    private void start(List<String> entrypoints, BufferedReader console) throws Exception {
        log = LoggerFactory.getLogger("Minecraft");
        Files.createDirectories(serverDir);
        Set<String> mods = new HashSet<>(Set.of("simpleaddons"));
        if (companion) mods.add("schooleco");
        FabricLoader.getInstance().setup(serverDir.resolve("config"), mods);
        log.info("Loading mods: {}", mods);
        // A real Fabric loader calls each mod's main entrypoints as its metadata declares them.
        // Here the companion's initializer is called directly, ahead of the listed entrypoints.
        if (companion) new tamir.schooleco.SchoolEco().onInitialize();
        for (String name : entrypoints) {
            Object mod = Class.forName(name, true, GameHost.class.getClassLoader()).getDeclaredConstructor().newInstance();
            ((ModInitializer) mod).onInitialize();
        }
        server = new DedicatedServer(serverDir.resolve("world")) {
            @Override
            protected void endTick() {
                // Only END_SERVER_TICK fires here. With Fabric API on a real server,
                // START_SERVER_TICK also fires at the start of each tick, and the world tick
                // events fire too.
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            }
        };
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), new CommandBuildContext(),
                Commands.CommandSelection.DEDICATED);

        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = console.readLine()) != null) lines.add(line.trim());
            } catch (IOException e) {
                out("Console closed: " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        Thread thread = new Thread(this::loop, "Server thread");
        thread.start();
        thread.join();
    }

    private void loop() {
        server.setServerThread(Thread.currentThread());
        long t0 = System.nanoTime();
        log.info("Starting minecraft server (stand-in) in {}", serverDir.toAbsolutePath());
        // SERVER_STARTING and SERVER_STARTED fire back to back, with no world loading between
        // them. On a real server the worlds load after the first event and before the second.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        log.info("Done ({}s)! For help, see the README's Fabric host section", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - t0) / 1e9));
        long next = System.nanoTime();
        while (server.isRunning() && !stopping) {
            server.runAllTasks();
            readConsole();
            if (stopping) break;
            tickStarts[(int) (ticks++ % tickStarts.length)] = System.nanoTime();
            server.tickServer();
            if (server.tickRateManager().checkShouldSprintThisTick()) {
                next = System.nanoTime();
                continue;
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else if (wait < -2_000_000_000L) {
                next = System.nanoTime();
            }
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.stopServer();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        log.info("Server stopped");
    }

    /** Runs console lines until one asks to wait; a sprint also holds the next lines back. */
    private void readConsole() {
        String line;
        // A vanilla console queues commands and runs them each tick, even while sprinting. Here a
        // pending wait or a running sprint keeps later lines in the queue, so a sprint finishes
        // before the next line runs.
        while (!stopping && System.nanoTime() >= resumeAt && !server.tickRateManager().isSprinting()
                && (line = lines.poll()) != null) {
            if (line.isEmpty()) continue;
            try {
                handle(line);
            } catch (RuntimeException e) {
                out("Error: " + e);
                log.error("Console line '{}' failed", line, e);
            }
        }
    }

    private ServerLevel level() {
        return server.overworld();
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id);
        for (Entity e : level().getAllEntities()) if (e.getId() == n) return e;
        throw new IllegalArgumentException("No entity " + id);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(String line) {
        String[] a = line.split("\\s+");
        // A vanilla console hands every line to the command dispatcher, but here these words are
        // taken first. So stop, give and tp never reach the vanilla commands of those names: give
        // takes NAME ITEM [COUNT [display name]], and tp NAME X Z always lands at ground height.
        switch (a[0]) {
            case "stop" -> stopping = true;
            case "wait" -> resumeAt = System.nanoTime() + (long) (Double.parseDouble(a[1]) * 1e9);
            case "sprint" -> server.tickRateManager().requestGameToSprint(Long.parseLong(a[1]));
            case "tps" -> tps();
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> {
                ServerPlayer p = player(a[1]);
                ConsoleConnection c = connections.remove(p.getGameProfile().name());
                if (c == null) {
                    p.connection.disconnect(Component.literal("Kicked by an operator"));
                } else {
                    c.disconnect(new DisconnectionDetails(Component.literal("Disconnected")));
                    c.handleDisconnection();
                }
            }
            case "as" -> server.getCommands().performPrefixedCommand(player(a[1]).createCommandSourceStack(),
                    line.split("\\s+", 3)[2]);
            case "look" -> look(player(a[1]));
            case "click" -> {
                ServerPlayer p = player(a[1]);
                String mode = a.length > 3 ? a[3] : "";
                ContainerInput input = switch (mode) {
                    case "shift" -> ContainerInput.QUICK_MOVE;
                    case "drag" -> ContainerInput.QUICK_CRAFT;
                    case "all" -> ContainerInput.PICKUP_ALL;
                    default -> ContainerInput.PICKUP;
                };
                p.containerMenu.clicked(Integer.parseInt(a[2]), mode.equals("right") ? 1 : 0, input, p);
            }
            case "close" -> player(a[1]).closeContainer();
            case "villager" -> {
                ResourceKey<VillagerProfession> job = VillagerProfession.byName(a[1]);
                if (job == null) throw new IllegalArgumentException("Unknown profession " + a[1]);
                Villager v = EntityTypes.VILLAGER.create(level(), EntitySpawnReason.COMMAND);
                v.setVillagerData(v.getVillagerData().withProfession(level().registryAccess(), job)
                        .withLevel(a.length > 2 ? Integer.parseInt(a[2]) : 1));
                v.setBaby(a.length > 3 && a[3].equals("baby"));
                v.setSleeping(a.length > 3 && a[3].equals("asleep"));
                place(v, 2.5, 2.5);
                out("villager " + v.getId() + " (" + a[1] + " level " + v.getVillagerData().level() + ", "
                        + v.getOffers().size() + " offers)");
            }
            case "trader" -> {
                Entity t = EntityTypes.WANDERING_TRADER.create(level(), EntitySpawnReason.COMMAND);
                place(t, 2.5, 2.5);
                out("trader " + t.getId());
            }
            case "use" -> {
                ServerPlayer p = player(a[1]);
                Entity e = entity(a[2]);
                InteractionResult r = UseEntityCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, e,
                        new EntityHitResult(e));
                if (r == InteractionResult.PASS) r = e.interact(p, InteractionHand.MAIN_HAND);
                out("[use " + a[1] + "] " + r);
            }
            case "give" -> {
                Item item = item(a[2]);
                ItemStack stack = new ItemStack(item, a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a.length > 4) stack.set(DataComponents.CUSTOM_NAME, Component.literal(line.split("\\s+", 5)[4]));
                ServerPlayer p = player(a[1]);
                p.getInventory().add(stack);
                if (!stack.isEmpty()) p.drop(stack, false);
            }
            case "inv" -> {
                ServerPlayer p = player(a[1]);
                List<ItemStack> items = p.getInventory().getNonEquipmentItems();
                out("[inv " + a[1] + "]" + (p.containerMenu.getCarried().isEmpty() ? "" : " cursor: " + describe(p.containerMenu.getCarried())));
                for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) out("  " + i + ": " + describe(items.get(i)));
                int traded = p.getStat(Stats.TRADED_WITH_VILLAGER);
                if (traded > 0) out("  stat " + Stats.TRADED_WITH_VILLAGER + " " + traded);
            }
            case "money" -> money(a);
            case "spawn" -> spawn(a);
            case "name" -> {
                Entity e = entity(a[1]);
                Component name = Component.literal(line.split("\\s+", 3)[2]);
                if (e instanceof ItemEntity item) item.getItem().set(DataComponents.CUSTOM_NAME, name); else e.setCustomName(name);
            }
            case "entities" -> entities();
            case "tp" -> {
                ServerPlayer p = player(a[1]);
                p.teleportTo(level(), Double.parseDouble(a[2]), Level.GROUND_Y, Double.parseDouble(a[3]), Set.of(), 0f, 0f, true);
            }
            case "hopper" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Level.GROUND_Y, Integer.parseInt(a[2]));
                level().setBlockEntity(new HopperBlockEntity(pos, HopperBlock.defaultBlockState()));
                out("hopper at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            }
            case "hoppers" -> level().getChunkSource().chunkMap.forEachReadyToSendChunk(c -> c.getBlockEntities().values()
                    .forEach(be -> out(be.toString())));
            case "chunk" -> level().setChunkForced(Integer.parseInt(a[1]), Integer.parseInt(a[2]), !(a.length > 3 && a[3].equals("off")));
            case "updates" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Level.GROUND_Y, Integer.parseInt(a[2]));
                for (int i = Integer.parseInt(a[3]); i > 0; i--) level().updateNeighborsAt(pos);
            }
            case "chunks" -> out("loaded chunks: " + level().getChunkSource().getLoadedChunksCount());
            case "ping" -> {
                ServerStatus.Players s = server.getStatus().players().orElseThrow();
                List<String> names = new ArrayList<>();
                s.sample().forEach(n -> names.add(n.name()));
                out("[ping] " + s.online() + "/" + s.max() + " online: " + String.join(", ", names));
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }

    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        GameProfile profile = new GameProfile(offlineId(name), name);
        ClientInformation info = ClientInformation.createDefault();
        ServerPlayer p = new ServerPlayer(server, level(), profile, info);
        p.snapTo(0.5, Level.GROUND_Y, 0.5, 0f, 0f);
        if (op) server.getPlayerList().op(p.nameAndId());
        ConsoleConnection c = new ConsoleConnection(name);
        connections.put(name, c);
        // The player comes in over a ConsoleConnection with no network channel behind it, so what
        // the server sends this player is printed rather than delivered to a client.
        server.getPlayerList().placeNewPlayer(c, p, new CommonListenerCookie(profile, 0, info, false));
    }

    private void place(Entity e, double x, double z) {
        e.snapTo(x, Level.GROUND_Y, z, 0f, 0f);
        level().addFreshEntity(e);
    }

    private static Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static String describe(ItemStack s) {
        return BuiltInRegistries.ITEM.getKey(s.getItem()) + " x" + s.getCount() + " \"" + plain(s.getHoverName().getString()) + "\"";
    }

    private void look(ServerPlayer p) {
        Component title = p.containerTitle();
        if (title == null) {
            out("[screen " + p.getGameProfile().name() + "] none");
            return;
        }
        AbstractContainerMenu menu = p.containerMenu;
        out("[screen " + p.getGameProfile().name() + "] " + plain(title.getString()));
        for (Slot slot : menu.slots) {
            ItemStack s = slot.getItem();
            if (slot.container == p.getInventory() || s.isEmpty()) continue;
            if (s.is(Items.GRAY_STAINED_GLASS_PANE) && s.getHoverName().getString().isBlank()) continue;
            StringBuilder b = new StringBuilder("  " + slot.index + ": " + describe(s));
            ItemLore lore = s.get(DataComponents.LORE);
            if (lore != null) lore.lines().forEach(l -> b.append(" | ").append(plain(l.getString())));
            out(b.toString());
        }
        if (!menu.getCarried().isEmpty()) out("  cursor: " + describe(menu.getCarried()));
    }

    private void money(String[] a) {
        if (!companion) {
            out("[money] Simple Eco is not loaded");
            return;
        }
        ServerPlayer online = server.getPlayerList().getPlayerByName(a[1]);
        UUID id = online != null ? online.getUUID() : offlineId(a[1]);
        if (a.length > 2) {
            tamir.schooleco.SchoolEco.DATA.balances.put(id.toString(), Long.parseLong(a[2]));
            tamir.schooleco.SchoolEco.save();
        }
        out("[money " + a[1] + "] " + tamir.schooleco.SchoolEco.formatMoney(tamir.schooleco.SchoolEco.balance(id)));
    }

    /** spawn TYPE COUNT [x z]: mobs on one spot; arrows and items (an item id, one per entity) 1.5 blocks apart along x. */
    private void spawn(String[] a) {
        Identifier key = Identifier.parse(a[1]);
        int count = Integer.parseInt(a[2]);
        double x = a.length > 4 ? Double.parseDouble(a[3]) : 8.5;
        double z = a.length > 4 ? Double.parseDouble(a[4]) : 8.5;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(key);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Entity e;
            if (type == EntityTypes.ARROW) {
                e = type.create(level(), EntitySpawnReason.COMMAND);
                place(e, x + i * 1.5, z);
                e.setPos(e.getX(), Level.GROUND_Y + 2, e.getZ());
            } else if (type != null && type != EntityTypes.PLAYER && type != EntityTypes.ITEM) {
                e = type.create(level(), EntitySpawnReason.COMMAND);
                place(e, x, z);
            } else {
                e = new ItemEntity(level(), x + i * 1.5, Level.GROUND_Y, z, new ItemStack(item(a[1])));
                level().addFreshEntity(e);
            }
            ids.add(e.getId());
        }
        out("spawned " + count + " " + key + ": " + ids);
    }

    private void entities() {
        for (Entity e : level().getAllEntities()) {
            if (e instanceof ServerPlayer) continue;
            StringBuilder b = new StringBuilder("entity " + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                    + String.format(Locale.ROOT, " at %.1f %.1f %.1f", e.getX(), e.getY(), e.getZ()));
            if (e instanceof ItemEntity item) b.append(" item ").append(describe(item.getItem())).append(" age ").append(item.getAge());
            if (e instanceof LivingEntity l) b.append(" ai ").append(l.getNoActionTime());
            if (e.hasCustomName()) b.append(" named \"").append(e.getCustomName().getString()).append('"');
            out(b.toString());
        }
    }

    private void tps() {
        int n = (int) Math.min(ticks, tickStarts.length);
        double tps = 0;
        if (n > 1) {
            long newest = tickStarts[(int) ((ticks - 1) % tickStarts.length)];
            long oldest = tickStarts[(int) ((ticks - n) % tickStarts.length)];
            tps = (n - 1) * 1e9 / Math.max(1, newest - oldest);
        }
        out(String.format(Locale.ROOT, "[tps] %.1f TPS, %.2f ms per tick, tick %d", tps,
                server.getAverageTickTimeNanos() / 1e6, server.getTickCount()));
    }
}

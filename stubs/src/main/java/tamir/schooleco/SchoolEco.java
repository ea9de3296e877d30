// Stand-in for the companion mod "schooleco" (Simple Eco on Fabric): wallets in EconomyData, saved as JSON in the world folder.
package tamir.schooleco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class SchoolEco implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("schooleco");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long STARTING_MONEY = 1000L;

    public static volatile EconomyData DATA;
    private static volatile Path file;

    /** Registers its load, join and leave tracking and the /balance and /baltop commands; every change is saved at once. */
    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(SchoolEco::load);
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> recordPlayer(h.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> recordDisconnect(h.getPlayer()));
        CommandRegistrationCallback.EVENT.register((d, c, sel) -> {
            d.register(Commands.literal("balance")
                    .executes(ctx -> showBalance(ctx.getSource(), ctx.getSource().getTextName()))
                    .then(Commands.argument("name", StringArgumentType.word())
                            .executes(ctx -> showBalance(ctx.getSource(), StringArgumentType.getString(ctx, "name")))));
            d.register(Commands.literal("baltop").executes(ctx -> {
                int i = 0;
                for (LeaderboardCache.Entry e : LeaderboardCache.entries()) {
                    if (++i > 10) break;
                    String line = i + ". " + e.name() + " " + formatMoney(e.balance());
                    ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                }
                return 1;
            }));
        });
    }

    private static void load(MinecraftServer server) {
        file = server.getWorldPath(LevelResource.ROOT).resolve("schooleco.json");
        EconomyData d = null;
        try {
            if (Files.exists(file)) d = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), EconomyData.class);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read {}: {}", file, e.toString());
        }
        DATA = d != null ? d : new EconomyData();
        LeaderboardCache.invalidate();
        LOG.info("Simple Eco loaded {} accounts.", DATA.balances.size());
    }

    private static int showBalance(CommandSourceStack source, String name) {
        EconomyData d = DATA;
        for (Map.Entry<String, String> e : d.playerNames.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                long b = balance(UUID.fromString(e.getKey()));
                source.sendSuccess(() -> Component.literal(e.getValue() + ": " + formatMoney(b)), false);
                return 1;
            }
        }
        source.sendFailure(Component.literal("No account named " + name + "."));
        return 0;
    }

    public static String formatMoney(long amount) {
        return "$" + String.format(Locale.ROOT, "%,d", amount);
    }

    public static boolean isReady(MinecraftServer server) {
        return server != null && DATA != null;
    }

    public static boolean moduleEnabled(String module) {
        return true;
    }

    public static long startingMoney() {
        return STARTING_MONEY;
    }

    /** Reads without creating an account. */
    public static long balance(UUID uuid) {
        return DATA.balances.getOrDefault(uuid.toString(), 0L);
    }

    public static boolean take(UUID uuid, long amount) {
        String k = uuid.toString();
        long b = DATA.balances.getOrDefault(k, 0L);
        if (amount < 0 || b < amount) return false;
        DATA.balances.put(k, b - amount);
        changed();
        return true;
    }

    public static void add(UUID uuid, long amount) {
        DATA.balances.merge(uuid.toString(), amount, Long::sum);
        changed();
    }

    /** A purchase for the player's history. */
    public static void recordPurchase(ServerPlayer player, String item, int count, long price, String currency) {
        DATA.totalSpent.merge(player.getUUID().toString(), price, Long::sum);
    }

    /** Pays the player for a sale. */
    public static void recordSale(ServerPlayer player, String item, long count, long payout) {
        String k = player.getUUID().toString();
        DATA.balances.merge(k, payout, Long::sum);
        DATA.totalEarned.merge(k, payout, Long::sum);
        DATA.itemsSold.merge(k, count, Long::sum);
        DATA.lastSaleValue.put(k, payout);
        DATA.lastSaleItem.put(k, item);
        changed();
    }

    public static void setSystemAccount(UUID uuid, boolean system) {
        if (system) DATA.systemAccounts.add(uuid.toString()); else DATA.systemAccounts.remove(uuid.toString());
        LeaderboardCache.invalidate();
    }

    /** A joining player gets an account with the starting money the first time. */
    public static void recordPlayer(ServerPlayer player) {
        String k = player.getUUID().toString();
        long now = System.currentTimeMillis();
        DATA.playerNames.put(k, player.getGameProfile().name());
        if (DATA.balances.putIfAbsent(k, STARTING_MONEY) == null) DATA.firstSeen.put(k, now);
        DATA.lastSeen.put(k, now);
        changed();
    }

    public static void recordDisconnect(ServerPlayer player) {
        DATA.lastSeen.put(player.getUUID().toString(), System.currentTimeMillis());
        changed();
    }

    private static void changed() {
        LeaderboardCache.invalidate();
        save();
    }

    /** Writes every account to the file; false when it could not. */
    public static boolean save() {
        EconomyData d = DATA;
        Path f = file;
        if (d == null || f == null) return false;
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(d), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOG.warn("Could not save {}: {}", f, e.toString());
            return false;
        }
    }
}

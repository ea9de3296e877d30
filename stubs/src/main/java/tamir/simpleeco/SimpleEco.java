// Stand-in for the companion plugin "SimpleEco" (tamir.simpleeco): balances in its maps, starting money for a
// new player, sales that pay and purchases that are recorded, saved to plugins/SimpleEco/data.json.
package tamir.simpleeco;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleEco extends JavaPlugin implements Listener {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long STARTING_MONEY = 1000;

    public static volatile EconomyData DATA;
    private static volatile SimpleEco instance;

    @Override
    public void onEnable() {
        instance = this;
        EconomyData d = null;
        try {
            Path f = file();
            if (Files.exists(f)) d = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), EconomyData.class);
        } catch (IOException | RuntimeException e) {
            getLogger().warning("Could not read data.json: " + e);
        }
        DATA = d == null ? new EconomyData() : d;
        getServer().getPluginManager().registerEvents(this, this);
        for (Player p : getServer().getOnlinePlayers()) seen(p);
        getLogger().info("SimpleEco enabled: " + DATA.balances.size() + " accounts.");
    }

    @Override
    public void onDisable() {
        save();
        DATA = null;
        instance = null;
    }

    private static Path file() {
        return instance.getDataFolder().toPath().resolve("data.json");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { seen(e.getPlayer()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        DATA.lastSeen.put(e.getPlayer().getUniqueId().toString(), System.currentTimeMillis());
    }

    /** A new player gets the starting money; every join updates the name and last-seen time. */
    private static synchronized void seen(Player p) {
        String k = p.getUniqueId().toString();
        long now = System.currentTimeMillis();
        if (!DATA.balances.containsKey(k)) {
            DATA.balances.put(k, STARTING_MONEY);
            DATA.firstSeen.put(k, now);
        }
        DATA.playerNames.put(k, p.getName());
        DATA.lastSeen.put(k, now);
    }

    public static boolean isReady() {
        SimpleEco i = instance;
        return i != null && i.isEnabled() && DATA != null;
    }

    public static long startingMoney() { return STARTING_MONEY; }

    public static String formatMoney(long amount) {
        return (amount < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%,d", Math.abs(amount));
    }

    public static synchronized long balance(UUID id) { return DATA.balances.getOrDefault(id.toString(), 0L); }

    public static synchronized void setBalance(UUID id, long amount) {
        DATA.balances.put(id.toString(), amount);
    }

    /** False when the wallet holds less than the amount. */
    public static synchronized boolean take(UUID id, long amount) {
        long b = balance(id);
        if (amount < 0 || b < amount) return false;
        setBalance(id, b - amount);
        return true;
    }

    public static synchronized void add(UUID id, long amount) { setBalance(id, balance(id) + amount); }

    /** Pays the player for a sale and records it. */
    public static synchronized void recordSale(Player p, String item, long count, long money) {
        String k = p.getUniqueId().toString();
        add(p.getUniqueId(), money);
        for (Map<String, Long> m : new Map[] {DATA.totalEarned, DATA.todayEarned, DATA.weeklyEarned}) m.merge(k, money, Long::sum);
        DATA.itemsSold.merge(k, count, Long::sum);
        DATA.lastSaleValue.put(k, money);
        DATA.lastSaleItem.put(k, item);
    }

    /** Records a purchase in the history; the money was taken already. */
    public static synchronized void recordPurchase(Player p, String item, int count, long money, String currency) {
        DATA.totalSpent.merge(p.getUniqueId().toString(), money, Long::sum);
    }

    public static synchronized void setSystemAccount(UUID id, boolean system) {
        if (system) DATA.systemAccounts.add(id.toString());
        else DATA.systemAccounts.remove(id.toString());
    }

    public static synchronized void save() {
        if (instance == null || DATA == null) return;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(DATA), StandardCharsets.UTF_8);
        } catch (IOException e) {
            instance.getLogger().warning("Could not save data.json: " + e);
        }
    }
}

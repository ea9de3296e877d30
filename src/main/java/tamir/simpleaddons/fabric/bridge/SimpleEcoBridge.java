package tamir.simpleaddons.fabric.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import tamir.schooleco.EconomyData;
import tamir.schooleco.LeaderboardCache;
import tamir.schooleco.SchoolEco;
import tamir.simpleaddons.core.economy.EconomySnapshot;
import tamir.simpleaddons.core.economy.PlayerEconomy;

/**
 * Doorway into Simple Eco. This class catches {@link Throwable} on every call so that a Simple Eco
 * mismatch degrades to "no economy" instead of breaking at runtime.
 */
public final class SimpleEcoBridge {

    private final Logger log;
    /**
     * Set by the first failure so only that one is logged. It is never reset, so later failures of
     * any call stay silent.
     */
    private boolean warned;
    /** Value stored in firstSeen to mark a mirrored keeper record. */
    private static final long MIRROR_MARK = 1L;

    private SimpleEcoBridge(final Logger log) {
        this.log = log;
        // Touch the API up front so a mismatch surfaces at construction, not at the first call.
        SchoolEco.formatMoney(0L);
    }

    /** Returns a bridge when Simple Eco is installed and usable, otherwise null. */
    public static SimpleEcoBridge tryCreate(final Logger log) {
        // Checked before construction so Simple Eco classes are never loaded when the mod is
        // absent.
        if (!FabricLoader.getInstance().isModLoaded("schooleco")) return null;
        try {
            return new SimpleEcoBridge(log);
        } catch (final Throwable t) {
            log.warn("Simple Eco is installed but could not be used ({}); economy features stay off.",
                t.toString());
            return null;
        }
    }

    private void fail(final String what, final Throwable t) {
        if (!warned) {
            warned = true;
            log.warn("Simple Eco call failed ({}): {}. Further failures are not logged.", what, t.toString());
        }
    }

    // --- Wallet transactions -------------------------------------------------------------

    /** True when Simple Eco is ready and its economy module is on. */
    public boolean ready(final MinecraftServer server) {
        try {
            return SchoolEco.isReady(server) && SchoolEco.moduleEnabled("economy");
        } catch (final Throwable t) {
            fail("isReady", t);
            return false;
        }
    }

    /** {@code $1,234}-style formatting. Falls back to a plain dollar count. */
    public String format(final long amount) {
        try {
            return SchoolEco.formatMoney(amount);
        } catch (final Throwable t) {
            // Only used when Simple Eco is unusable, and it does not go through fail(). For
            // example, 1234567 becomes "$1,234,567" and -1234 becomes "$-1,234".
            return "$" + String.format(Locale.ROOT, "%,d", amount);
        }
    }

    public long balance(final UUID uuid) {
        try {
            return SchoolEco.balance(uuid);
        } catch (final Throwable t) {
            // A failure reads as a zero balance, which callers cannot tell apart from an empty
            // wallet.
            fail("balance", t);
            return 0L;
        }
    }

    /** Removes funds from the wallet; false when Simple Eco refused or failed. */
    public boolean take(final UUID uuid, final long amount) {
        try {
            return SchoolEco.take(uuid, amount);
        } catch (final Throwable t) {
            fail("take", t);
            return false;
        }
    }

    /** Adds funds to the wallet. */
    public void give(final UUID uuid, final long amount) {
        try {
            SchoolEco.add(uuid, amount);
        } catch (final Throwable t) {
            fail("add", t);
        }
    }

    /** Records a purchase in the player's Simple Eco stats. */
    public void recordPurchase(final ServerPlayer player, final String itemName, final int count, final long price) {
        try {
            // A count of zero or less is recorded as 1.
            SchoolEco.recordPurchase(player, "Villager: " + itemName, Math.max(1, count), price, "money");
        } catch (final Throwable t) {
            fail("recordPurchase", t);
        }
    }

    /**
     * Records a sale of some of an item to the shop through Simple Eco.
     *
     * @return true when Simple Eco recorded the sale, false when the call failed.
     */
    public boolean paySale(final ServerPlayer player, final String itemName, final long count, final long payout) {
        try {
            SchoolEco.recordSale(player, "Villager: " + itemName, Math.max(1L, count), payout);
            return true;
        } catch (final Throwable t) {
            fail("recordSale", t);
            return false;
        }
    }

    // --- Balances snapshot ---------------------------------------------------------------

    /**
     * Reads every Simple Eco balance into a snapshot.
     */
    public EconomySnapshot snapshot(final MinecraftServer server, final long now,
                                    final long treasuryIn, final long treasuryOut) {
        final EconomyData d = SchoolEco.DATA;
        final List<PlayerEconomy> players = new ArrayList<>();
        if (d == null) {
            // No data loaded: return an empty snapshot.
            return new EconomySnapshot(now, players, treasuryIn, treasuryOut);
        }
        // Entries with a null key or value, or a key that is not a UUID, are left out of the
        // snapshot.
        for (final Map.Entry<String, Long> e : d.balances.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            final UUID uuid;
            try {
                uuid = UUID.fromString(e.getKey());
            } catch (final IllegalArgumentException ex) {
                continue;
            }
            final String key = e.getKey();
            // With a null server, every player is reported offline.
            final boolean online = server != null && server.getPlayerList().getPlayer(uuid) != null;
            // A missing lastSeen is passed as -1, and missing bank or totals are passed as 0.
            players.add(new PlayerEconomy(
                uuid,
                d.playerNames.get(key),
                e.getValue(),
                orZero(d.bankBalances.get(key)),
                d.lastSeen.getOrDefault(key, -1L),
                orZero(d.totalEarned.get(key)),
                orZero(d.totalSpent.get(key)),
                online));
        }
        return new EconomySnapshot(now, players, treasuryIn, treasuryOut);
    }

    private static long orZero(final Long v) {
        return v == null ? 0L : v;
    }

    // --- ServerKeeper account maintenance ------------------------------------------------

    /** Simple Eco's starting-money setting. */
    public long startingMoney() {
        try {
            return SchoolEco.startingMoney();
        } catch (final Throwable t) {
            return 0L;
        }
    }

    /**
     * Set once when the installed Simple Eco lacks setSystemAccount, and never cleared. After
     * that, marking is a no-op and is not retried.
     */
    private volatile boolean systemApiMissing;

    /** Marks an account as a system account, if the installed Simple Eco supports it. */
    public void markSystemAccount(final UUID uuid) {
        if (systemApiMissing || uuid == null) return;
        try {
            SchoolEco.setSystemAccount(uuid, true);
        } catch (final LinkageError e) {
            systemApiMissing = true;
            fail("setSystemAccount (needs Simple Eco 2.4 or newer)", e);
        } catch (final Throwable t) {
            fail("setSystemAccount", t);
        }
    }

    /**
     * The amount the keeper's wallet grew beyond the last mirrored value. Returns zero when nothing
     * is new or Simple Eco cannot say.
     */
    public long keeperDonation(final UUID uuid, final long lastMirrored) {
        // A negative lastMirrored means nothing has been mirrored yet. For example, a wallet of
        // 150 with lastMirrored 100 gives 50, and a wallet of 80 gives 0.
        if (lastMirrored < 0) return 0L;
        try {
            final EconomyData d = SchoolEco.DATA;
            if (d == null || uuid == null) return 0L;
            final Long wallet = d.balances.get(uuid.toString());
            return wallet == null ? 0L : Math.max(0L, wallet - lastMirrored);
        } catch (final Throwable t) {
            fail("keeperDonation", t);
            return 0L;
        }
    }

    /**
     * Sets the keeper's wallet and its name, and marks the record as a mirror. Returns the balance
     * written, or {@code -1} on a Simple Eco error.
     */
    public long mirrorKeeper(final UUID uuid, final String name, final long money) {
        try {
            final EconomyData d = SchoolEco.DATA;
            if (d == null || uuid == null) return -1L;
            final String k = uuid.toString();
            // Negative money is written as 0.
            final long value = Math.max(0L, money);
            final String n = name == null || name.isBlank() ? "ServerKeeper" : name;
            // When the balance, name and mark already match, the record is left alone, so repeated
            // calls do not each trigger a save.
            if (Long.valueOf(value).equals(d.balances.get(k))
                && n.equals(d.playerNames.get(k))
                && Long.valueOf(MIRROR_MARK).equals(d.firstSeen.get(k))) return value;
            d.balances.put(k, value);
            d.playerNames.put(k, n);
            d.firstSeen.put(k, MIRROR_MARK);
            // Invalidated before saving so the leaderboard rebuilds with the new wallet.
            LeaderboardCache.invalidate();
            SchoolEco.save();
            return value;
        } catch (final Throwable t) {
            fail("mirrorKeeper", t);
            return -1L;
        }
    }

    /**
     * Removes every Simple Eco record kept for the account.
     *
     * @return {removed money (wallet + bank), had a record ? 1 : 0, was a mirror ? 1 : 0}
     */
    public long[] purge(final UUID uuid) {
        try {
            final EconomyData d = SchoolEco.DATA;
            if (d == null || uuid == null) return new long[] {0L, 0L, 0L};
            final String k = uuid.toString();

            // Read before any removal. Only a wallet, bank or name entry counts as a record, and
            // other stats alone do not.
            final boolean existed = d.balances.containsKey(k)
                || d.playerNames.containsKey(k)
                || d.bankBalances.containsKey(k);
            // Read now because firstSeen is removed in the loop below.
            final boolean mirror = Long.valueOf(MIRROR_MARK).equals(d.firstSeen.get(k));

            // If the sum wraps, the result saturates. For example, a wallet of Long.MAX_VALUE plus
            // a bank of 1 reports Long.MAX_VALUE.
            final long wallet = orZero(d.balances.remove(k));
            final long bank = orZero(d.bankBalances.remove(k));
            // Saturate on overflow.
            final long scrubbed = wallet + bank < 0L ? Long.MAX_VALUE : wallet + bank;

            // Covers every other per-account map, so no stat entry outlives the account. Wallet
            // and bank were removed above.
            for (final Map<String, Long> m : new Map[] {
                d.playerNames, d.totalEarned, d.totalSpent, d.moneySent, d.moneyReceived,
                d.itemsSold, d.currentJobs, d.jobXp, d.auctionsCompleted, d.ordersCompleted,
                d.dailyStreak, d.lastDailyClaim, d.hudEnabled, d.lastSaleValue, d.lastSaleItem,
                d.todayEarned, d.weeklyEarned, d.firstSeen, d.lastSeen }) {
                m.remove(k);
            }
            // Nothing is saved unless a wallet, bank or name entry existed.
            if (existed) {
                LeaderboardCache.invalidate();
                SchoolEco.save();
            }
            return new long[] {scrubbed, existed ? 1L : 0L, mirror ? 1L : 0L};
        } catch (final Throwable t) {
            fail("purge", t);
            return new long[] {0L, 0L, 0L};
        }
    }

    /** True when Simple Eco has a wallet, bank or name record for the account. */
    public boolean hasRecord(final UUID uuid) {
        try {
            final EconomyData d = SchoolEco.DATA;
            if (d == null || uuid == null) return false;
            final String k = uuid.toString();
            return d.balances.containsKey(k) || d.bankBalances.containsKey(k)
                || d.playerNames.containsKey(k);
        } catch (final Throwable t) {
            fail("hasRecord", t);
            return false;
        }
    }

    /**
     * Flushes Simple Eco's save. Returns true on success, false when it failed.
     */
    public boolean save() {
        try {
            // With SchoolEcoMixin, a save deferred by SaveCoalescer also returns true.
            return SchoolEco.save();
        } catch (final Throwable t) {
            fail("save", t);
            return false;
        }
    }
}

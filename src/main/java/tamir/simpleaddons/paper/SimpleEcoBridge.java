package tamir.simpleaddons.paper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import tamir.simpleaddons.core.AddonLog;
import tamir.simpleaddons.core.economy.EconomySnapshot;
import tamir.simpleaddons.core.economy.PlayerEconomy;
import tamir.simpleaddons.core.util.MoneyMath;
import tamir.simpleeco.EconomyData;
import tamir.simpleeco.LeaderboardCache;
import tamir.simpleeco.SimpleEco;

/**
 * The only class of the add-on that touches Simple Eco's classes, so every other class
 * loads and runs when Simple Eco is absent. Every call is guarded: a failure is logged
 * once per call and yields an inert result instead of throwing.
 */
final class SimpleEcoBridge {

    /** What a Keeper purge found. `existed`/`wallet`/`bank` describe the purged record,
     *  `startingMoney` is the starting-money setting at purge time, and `mirror` tells
     *  whether the record was the add-on's own marked money mirror. */
    record PurgeResult(boolean existed, long wallet, long bank, long startingMoney, boolean mirror) {
        /** Money the purged record held above the starting money. */
        long donated() {
            // Example: a wallet of 300 and a bank of 200 with starting money 100 donate 400; with
            // starting money 600 the result is 0, and a negative starting money counts as 0.
            if (!existed) return 0L;
            // Saturating: a full wallet and bank must not wrap to a negative donation
            return Math.max(0L, MoneyMath.sub(MoneyMath.add(wallet, bank), Math.max(0L, startingMoney)));
        }
    }

    private final AddonLog log;
    private final Set<String> failed = new HashSet<>();
    /** Value the add-on writes into `firstSeen` on the Keeper's own balance record:
     *  the money mirror. */
    private static final long MIRROR_MARK = 1L;
    /** Set once the running Simple Eco lacks the system-account method, so the call
     *  is not retried. */
    private volatile boolean systemApiMissing;

    private SimpleEcoBridge(AddonLog log) {
        this.log = log;
    }

    static SimpleEcoBridge create(AddonLog log) {
        try {
            SimpleEco.isReady(); // a single cheap real call proves the class links
            return new SimpleEcoBridge(log);
        } catch (Throwable t) { // catches LinkageError too: incompatible Simple Eco jar
            log.warn("Simple Eco is installed but its API could not be linked ("
                    + t + "); economy features are off.");
            return null;
        }
    }

    private void fail(String what, Throwable t) {
        // Only the first failure of each call name is logged; later failures of that call stay
        // silent.
        if (failed.add(what)) {
            log.error("Simple Eco call '" + what + "' failed (logged once)", t);
        }
    }

    // ---------------------------------------------------------------- state

    boolean available() {
        try {
            return SimpleEco.isReady();
        } catch (Throwable t) {
            fail("isReady", t);
            return false;
        }
    }

    // ---------------------------------------------------------------- data

    /** Builds the analysis snapshot from every player with a wallet or bank record. */
    EconomySnapshot snapshot(long now, long treasuryIn, long treasuryOut) {
        try {
            EconomyData d = SimpleEco.DATA;
            // No data loaded yet yields an empty snapshot rather than a failure.
            if (d == null) return EconomySnapshot.empty(now);
            // The union of both key sets, copied, so accounts with only a bank record are included
            // too.
            Set<String> keys = new HashSet<>(d.balances.keySet());
            keys.addAll(d.bankBalances.keySet());
            List<PlayerEconomy> players = new ArrayList<>(keys.size());
            for (String key : keys) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(key);
                } catch (IllegalArgumentException | NullPointerException e) {
                    continue; // malformed save key: skip it
                }
                players.add(new PlayerEconomy(uuid,
                        d.playerNames.get(key),
                        orZero(d.balances.get(key)),
                        orZero(d.bankBalances.get(key)),
                        d.lastSeen.containsKey(key) ? orZero(d.lastSeen.get(key)) : -1L,
                        orZero(d.totalEarned.get(key)),
                        orZero(d.totalSpent.get(key)),
                        Bukkit.getPlayer(uuid) != null));
            }
            return new EconomySnapshot(now, players, treasuryIn, treasuryOut);
        } catch (Throwable t) {
            fail("snapshot", t);
            return EconomySnapshot.empty(now);
        }
    }

    // Null-safe read of a stored amount: a missing value counts as zero.
    private static long orZero(Long v) {
        return v == null ? 0L : v;
    }

    // ---------------------------------------------------------------- economy

    long balance(UUID uuid) {
        try {
            return SimpleEco.balance(uuid);
        } catch (Throwable t) {
            fail("balance", t);
            return 0L; // "no money" denies every payment: the safe failure direction
        }
    }

    /** @return true when the money was really taken. */
    boolean take(UUID uuid, long amount) {
        // A zero or negative amount moves nothing and counts as success. give, refund and paySale
        // follow the same rule.
        if (amount <= 0L) return true;
        try {
            return SimpleEco.take(uuid, amount);
        } catch (Throwable t) {
            fail("take", t);
            return false; // no payment, no reward
        }
    }

    /** @return true when the money was really given. */
    boolean give(UUID uuid, long amount) {
        if (amount <= 0L) return true;
        try {
            SimpleEco.add(uuid, amount);
            return true;
        } catch (Throwable t) {
            fail("give", t);
            return false;
        }
    }

    /** Repays money to the account with `uuid` through the set-balance form, saturating
     *  so no input can wrap around. If that fails, falls back to crediting with
     *  {@link #give}. */
    boolean refund(UUID uuid, long amount) {
        if (amount <= 0L) return true;
        try {
            // Saturating add: a balance near Long.MAX_VALUE stays at the cap instead of wrapping
            // to a negative value. If balance or setBalance throws, the fallback to give credits
            // the amount instead.
            SimpleEco.setBalance(uuid, MoneyMath.add(SimpleEco.balance(uuid), amount));
            return true;
        } catch (Throwable t) {
            fail("refund", t);
            return give(uuid, amount);
        }
    }

    String format(long amount) {
        try {
            return SimpleEco.formatMoney(amount);
        } catch (Throwable t) {
            fail("formatMoney", t);
            return Texts.fallbackMoney(amount);
        }
    }

    long startingMoney() {
        try {
            return SimpleEco.startingMoney();
        } catch (Throwable t) {
            fail("startingMoney", t);
            return 0L;
        }
    }

    /** Pays a sale to the player through Simple Eco's sale record. */
    boolean paySale(Player player, String itemName, long count, long money) {
        if (money <= 0L) return true;
        try {
            SimpleEco.recordSale(player, itemName, count, money);
            return true;
        } catch (Throwable t) {
            fail("recordSale", t);
            return false;
        }
    }

    /** Records a money purchase in the player's history; no money is moved here. */
    void recordPurchase(Player player, String itemName, int count, long money) {
        try {
            // The count is raised to at least 1.
            SimpleEco.recordPurchase(player, itemName, Math.max(1, count), money, "money");
        } catch (Throwable t) {
            fail("recordPurchase", t);
        }
    }

    // ---------------------------------------------------------------- keeper model

    /** True when Simple Eco already has a record for this uuid. */
    boolean hasRecord(UUID uuid) {
        try {
            EconomyData d = SimpleEco.DATA;
            if (d == null || uuid == null) return false;
            String key = uuid.toString();
            // Any of the four maps counts as a record, including a name or lastSeen entry with no
            // money.
            return d.balances.containsKey(key) || d.bankBalances.containsKey(key)
                    || d.playerNames.containsKey(key) || d.lastSeen.containsKey(key);
        } catch (Throwable t) {
            fail("hasRecord", t);
            return false;
        }
    }

    /** Removes a Keeper's entire record from Simple Eco and saves. Safe to call with
     *  nothing stored. Reports the two balances of the removed record, whether it was
     *  the add-on's own money mirror and which starting money was in effect. */
    PurgeResult purgeKeeper(UUID uuid) {
        try {
            EconomyData d = SimpleEco.DATA;
            if (d == null || uuid == null) return new PurgeResult(false, 0L, 0L, 0L, false);
            String key = uuid.toString();
            // Read before anything is removed, so the result reports the value that was in effect
            // at purge time.
            long starting = SimpleEco.startingMoney();
            // Only the two money maps decide `existed`; a record that holds only a name yields a
            // donation of 0.
            boolean existed = d.balances.containsKey(key) || d.bankBalances.containsKey(key);
            // equals on the boxed mark is false for an absent or null entry.
            boolean mirror = Long.valueOf(MIRROR_MARK).equals(d.firstSeen.get(key));
            long wallet = orZero(d.balances.get(key));
            long bank = orZero(d.bankBalances.get(key));
            boolean removed = false;
            // Every per-uuid map is cleaned, not just the money ones.
            List<Map<String, ?>> maps = List.of(d.balances, d.bankBalances, d.playerNames,
                    d.totalEarned, d.totalSpent, d.moneySent, d.moneyReceived,
                    d.itemsSold, d.currentJobs, d.jobXp, d.auctionsCompleted,
                    d.ordersCompleted, d.dailyStreak, d.lastDailyClaim, d.hudEnabled,
                    d.lastSaleValue, d.lastSaleItem, d.todayEarned, d.weeklyEarned,
                    d.firstSeen, d.lastSeen, d.friends, d.playerTeams, d.teamChatMode,
                    d.privateChatTargets, d.homes, d.multiHomes, d.currencyBalances);
            // Null maps are skipped; `removed` becomes true if any map held the key.
            for (Map<String, ?> m : maps) {
                if (m != null && m.remove(key) != null) {
                    removed = true;
                }
            }
            // Per-currency balances live in their own sub-maps.
            if (d.currencyBalances != null) {
                for (Map<String, Long> perCurrency : d.currencyBalances.values()) {
                    if (perCurrency != null && perCurrency.remove(key) != null) {
                        removed = true;
                    }
                }
            }
            // The leaderboard cache is invalidated and the data saved only when something was
            // actually removed.
            if (removed) {
                LeaderboardCache.invalidate();
                SimpleEco.save();
            }
            return new PurgeResult(existed, wallet, bank, starting, mirror);
        } catch (Throwable t) {
            fail("purgeKeeper", t);
            return new PurgeResult(false, 0L, 0L, 0L, false);
        }
    }

    /** Flags one account as a system account in Simple Eco. Older Simple Eco lacks the
     *  method: detected once, the call is skipped from then on. */
    void markSystemAccount(UUID uuid) {
        if (systemApiMissing || uuid == null) return;
        try {
            SimpleEco.setSystemAccount(uuid, true);
        } catch (LinkageError e) {
            systemApiMissing = true;
            fail("setSystemAccount (needs Simple Eco 2.5 or newer)", e);
        } catch (Throwable t) {
            fail("setSystemAccount", t);
        }
    }

    /** How far the keeper's wallet has risen above the last mirrored value. */
    long keeperDonation(UUID uuid, long lastMirrored) {
        // -1 is what mirrorKeeper returns when nothing could be mirrored.
        if (lastMirrored < 0L) return 0L; // no mirror yet
        try {
            EconomyData d = SimpleEco.DATA;
            if (d == null || uuid == null) return 0L;
            Long wallet = d.balances.get(uuid.toString());
            // Example: a wallet of 1500 against a last mirror of 1000 gives 500; a wallet below
            // the mirror gives 0.
            return wallet == null ? 0L : Math.max(0L, wallet - lastMirrored);
        } catch (Throwable t) {
            fail("keeperDonation", t);
            return 0L;
        }
    }

    /** Writes the keeper's own balance and name into Simple Eco's record, marked as the
     *  add-on's mirror. Negative money is stored as 0 and a blank name becomes the default.
     *
     *  @return the stored mirror, or -1 when Simple Eco is unavailable / unreadable. */
    long mirrorKeeper(UUID uuid, String name, long money) {
        try {
            EconomyData d = SimpleEco.DATA;
            if (d == null || uuid == null) return -1L;
            String key = uuid.toString();
            long value = Math.max(0L, money);
            String n = name == null || name.isBlank() ? "ServerKeeper" : name;
            // All three values must already match; any difference rewrites all three and saves.
            if (Long.valueOf(value).equals(d.balances.get(key))
                    && n.equals(d.playerNames.get(key))
                    && Long.valueOf(MIRROR_MARK).equals(d.firstSeen.get(key))) {
                return value; // unchanged: never touch disk or the leaderboard cache
            }
            d.balances.put(key, value);
            d.playerNames.put(key, n);
            d.firstSeen.put(key, MIRROR_MARK);
            LeaderboardCache.invalidate();
            SimpleEco.save();
            return value;
        } catch (Throwable t) {
            fail("mirrorKeeper", t);
            return -1L;
        }
    }
}

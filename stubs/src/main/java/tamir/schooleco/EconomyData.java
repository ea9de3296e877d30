// Stand-in for the companion mod "schooleco" (Simple Eco on Fabric): its saved per-account maps, keyed by the UUID string.
package tamir.schooleco;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EconomyData {
    public Map<String, Long> balances = new ConcurrentHashMap<>();
    public Map<String, Long> bankBalances = new ConcurrentHashMap<>();
    public Map<String, Long> totalEarned = new ConcurrentHashMap<>();
    public Map<String, Long> totalSpent = new ConcurrentHashMap<>();
    public Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    public Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    public Map<String, String> playerNames = new ConcurrentHashMap<>();
    public Map<String, Long> moneySent = new ConcurrentHashMap<>();
    public Map<String, Long> moneyReceived = new ConcurrentHashMap<>();
    public Map<String, Long> itemsSold = new ConcurrentHashMap<>();
    public Map<String, String> currentJobs = new ConcurrentHashMap<>();
    public Map<String, Long> jobXp = new ConcurrentHashMap<>();
    public Map<String, Long> auctionsCompleted = new ConcurrentHashMap<>();
    public Map<String, Long> ordersCompleted = new ConcurrentHashMap<>();
    public Map<String, Long> dailyStreak = new ConcurrentHashMap<>();
    public Map<String, Long> lastDailyClaim = new ConcurrentHashMap<>();
    public Map<String, Boolean> hudEnabled = new ConcurrentHashMap<>();
    public Map<String, Long> lastSaleValue = new ConcurrentHashMap<>();
    public Map<String, String> lastSaleItem = new ConcurrentHashMap<>();
    public Map<String, Long> todayEarned = new ConcurrentHashMap<>();
    public Map<String, Long> weeklyEarned = new ConcurrentHashMap<>();
    /** Accounts of the server itself, listed after every player. */
    public Set<String> systemAccounts = new HashSet<>();
}

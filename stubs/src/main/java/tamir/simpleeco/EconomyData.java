// Stand-in for the companion plugin "SimpleEco" (tamir.simpleeco): its saved data, maps keyed by the player's UUID string.
package tamir.simpleeco;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EconomyData {
    public Map<String, Long> balances = new HashMap<>();
    public Map<String, Long> bankBalances = new HashMap<>();
    public Map<String, Long> totalEarned = new HashMap<>();
    public Map<String, Long> totalSpent = new HashMap<>();
    public Map<String, Long> lastSeen = new HashMap<>();
    public Map<String, Long> firstSeen = new HashMap<>();
    public Map<String, String> playerNames = new HashMap<>();
    public Map<String, Map<String, Long>> currencyBalances = new HashMap<>();
    public Map<String, Long> moneySent = new HashMap<>();
    public Map<String, Long> moneyReceived = new HashMap<>();
    public Map<String, Long> itemsSold = new HashMap<>();
    public Map<String, String> currentJobs = new HashMap<>();
    public Map<String, Long> jobXp = new HashMap<>();
    public Map<String, Long> auctionsCompleted = new HashMap<>();
    public Map<String, Long> ordersCompleted = new HashMap<>();
    public Map<String, Long> dailyStreak = new HashMap<>();
    public Map<String, Long> lastDailyClaim = new HashMap<>();
    public Map<String, Boolean> hudEnabled = new HashMap<>();
    public Map<String, Long> lastSaleValue = new HashMap<>();
    public Map<String, String> lastSaleItem = new HashMap<>();
    public Map<String, Long> todayEarned = new HashMap<>();
    public Map<String, Long> weeklyEarned = new HashMap<>();
    public Map<String, List<String>> friends = new HashMap<>();
    public Map<String, String> playerTeams = new HashMap<>();
    public Map<String, Boolean> teamChatMode = new HashMap<>();
    public Map<String, String> privateChatTargets = new HashMap<>();
    public Map<String, String> homes = new HashMap<>();
    public Map<String, Map<String, String>> multiHomes = new HashMap<>();
    public Set<String> systemAccounts = new HashSet<>();
}

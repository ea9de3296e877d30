// Stand-in for the companion plugin "SimpleEco" (tamir.simpleeco): the cached balance ranking.
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LeaderboardCache {
    private static List<Map.Entry<String, Long>> cached;

    private LeaderboardCache() {
    }

    public static synchronized void invalidate() {
        cached = null;
    }

    /** Wallets from the richest down. */
    public static synchronized List<Map.Entry<String, Long>> entries() {
        if (cached == null) {
            EconomyData d = SimpleEco.DATA;
            cached = new ArrayList<>(d == null ? List.of() : d.balances.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).map(e -> Map.entry(e.getKey(), e.getValue())).toList());
        }
        return cached;
    }
}

// Stand-in for the companion mod "schooleco": the /baltop order, richest first, system accounts last.
package tamir.schooleco;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class LeaderboardCache {
    public record Entry(String uuid, String name, long balance) {
    }

    private static volatile List<Entry> cached;

    private LeaderboardCache() {
    }

    public static void invalidate() {
        cached = null;
    }

    public static List<Entry> entries() {
        List<Entry> c = cached;
        if (c != null) return c;
        EconomyData d = SchoolEco.DATA;
        List<Entry> out = new ArrayList<>();
        if (d != null) {
            for (Map.Entry<String, Long> e : d.balances.entrySet()) {
                out.add(new Entry(e.getKey(), d.playerNames.getOrDefault(e.getKey(), e.getKey()), e.getValue()));
            }
            out.sort(Comparator.comparing((Entry e) -> d.systemAccounts.contains(e.uuid()))
                    .thenComparing(Comparator.comparingLong(Entry::balance).reversed()));
        }
        cached = List.copyOf(out);
        return cached;
    }
}

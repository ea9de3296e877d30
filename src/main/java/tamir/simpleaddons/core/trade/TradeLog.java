/*
 * Keeps a bounded, thread-safe history of completed trades, oldest first, and derives item
 * popularity from it. Every method locks the instance, so popularityFactor can call popularity
 * under the same lock. Once more than CAPACITY records are held, the oldest are dropped, both on
 * single adds and on bulk loads.
 */
package tamir.simpleaddons.core.trade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TradeLog {
    public static final int CAPACITY = 2_000;

    private final Deque<TradeRecord> records = new ArrayDeque<>();

    public synchronized void add(TradeRecord record) {
        if (record == null) return;
        records.addLast(record);
        while (records.size() > CAPACITY) records.removeFirst();
    }

    public synchronized List<TradeRecord> all() {
        return new ArrayList<>(records);
    }

    public synchronized void replaceAll(List<TradeRecord> loaded) {
        records.clear();
        if (loaded != null) {
            // Null records and records without an item id are skipped, and of the rest only the
            // newest CAPACITY are kept.
            loaded.stream().filter(r -> r != null && r.itemId() != null).forEach(records::addLast);
        }
        while (records.size() > CAPACITY) records.removeFirst();
    }

    /**
     * Returns newest first, as a view over a fresh copy, so later adds never show in it.
     */
    public synchronized List<TradeRecord> recent(int limit) {
        List<TradeRecord> out = new ArrayList<>(records);
        Collections.reverse(out);
        return out.subList(0, Math.min(limit, out.size()));
    }

    public synchronized Map<String, Integer> popularity(long nowMillis, long windowMillis) {
        Map<String, Integer> counts = new HashMap<>();
        for (TradeRecord r : records) {
            // Only BUY records count, and the window test is inclusive, so a record exactly
            // windowMillis old is still counted.
            if (nowMillis - r.atMillis() <= windowMillis && r.kind() == MoneyOffer.Kind.BUY) {
                counts.merge(r.itemId(), 1, Integer::sum);
            }
        }
        // Entries run from highest to lowest count, and equal counts have no fixed order.
        Map<String, Integer> sorted = new LinkedHashMap<>();
        counts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    public synchronized double popularityFactor(String itemId, long nowMillis, double max) {
        if (max <= 0 || itemId == null) return 1.0;
        Map<String, Integer> pop = popularity(nowMillis, 86_400_000L);
        if (pop.size() < 2) return 1.0;
        double avg = pop.values().stream().mapToInt(Integer::intValue).average().orElse(0);
        int mine = pop.getOrDefault(itemId, 0);
        if (avg <= 0) return 1.0;
        // Example: counts of 6 and 2 give an average of 4. With max 0.2, the first item gets ratio
        // 0.5, adj 0.05 and factor 1.05, and the second gets 0.95. adj is bounded to plus or minus
        // max.
        double ratio = (mine - avg) / avg;
        double adj = Math.max(-max, Math.min(max, ratio * max / 2.0));
        return 1.0 + adj;
    }
}

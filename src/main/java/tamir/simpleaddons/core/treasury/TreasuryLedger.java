/*
 * Tracks a treasury's balance, its lifetime inflow and outflow, per-item stock and trade counts,
 * and the last 100 money movements. withdraw pays a player and takes their items into stock, and
 * deposit takes a player's money and removes items from stock. Every recorded movement sets a
 * dirty flag that consumeDirty reads and clears. toData and load copy the state to and from the
 * plain Data holder, and all public methods lock the instance.
 */
package tamir.simpleaddons.core.treasury;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tamir.simpleaddons.core.util.MoneyMath;

public final class TreasuryLedger {
    public enum Mode { UNLIMITED, LIMITED }

    /**
     * amount is negative for withdrawals and for negative adjustments.
     */
    public record Flow(long atMillis, long amount, String reason, String itemId, int count) {
    }

    private Mode mode = Mode.UNLIMITED;
    private long money;
    private long totalIn;
    private long totalOut;
    private final Map<String, Long> stock = new LinkedHashMap<>();
    private final Map<String, Long> itemsBoughtFromPlayers = new LinkedHashMap<>();
    private final Map<String, Long> itemsSoldToPlayers = new LinkedHashMap<>();
    private final Deque<Flow> recent = new ArrayDeque<>();
    /**
     * Set by remember on each recorded flow and cleared only by consumeDirty.
     */
    private boolean dirty;

    public synchronized void setMode(Mode mode) { this.mode = mode == null ? Mode.UNLIMITED : mode; }

    public synchronized Mode mode() { return mode; }

    public synchronized long money() { return money; }

    public synchronized long totalIn() { return totalIn; }

    public synchronized long totalOut() { return totalOut; }

    /**
     * Non-positive amounts and UNLIMITED mode always pass, so in UNLIMITED mode the balance can go
     * below zero.
     */
    public synchronized boolean canPay(long amount) { return amount <= 0 || mode == Mode.UNLIMITED || money >= amount; }

    public synchronized void deposit(long amount, String reason, String itemId, int count, long now) {
        if (amount <= 0) return;
        money = MoneyMath.add(money, amount);
        totalIn = MoneyMath.add(totalIn, amount);
        if (itemId != null && count > 0) {
            // Stock falls but never below zero. For example, stock 3 minus a sale of 5 leaves 0,
            // while the sold count still rises by 5.
            stock.put(itemId, Math.max(0L, stock.getOrDefault(itemId, 0L) - count));
            itemsSoldToPlayers.merge(itemId, (long) count, MoneyMath::add);
        }
        remember(new Flow(now, amount, reason, itemId, count));
    }

    public synchronized boolean withdraw(long amount, String reason, String itemId, int count, long now) {
        // A non-positive amount reports success without recording a flow or touching stock.
        if (amount <= 0) return true;
        if (!canPay(amount)) return false;
        money = MoneyMath.sub(money, amount);
        totalOut = MoneyMath.add(totalOut, amount);
        if (itemId != null && count > 0) {
            stock.merge(itemId, (long) count, MoneyMath::add);
            itemsBoughtFromPlayers.merge(itemId, (long) count, MoneyMath::add);
        }
        remember(new Flow(now, -amount, reason, itemId, count));
        return true;
    }

    /**
     * Changes only the balance, not totalIn, totalOut or stock. In LIMITED mode only a decrease
     * that would end below zero is refused, and an increase is accepted even when the balance is
     * already negative.
     */
    public synchronized boolean adjust(long delta, String reason, long now) {
        long next = MoneyMath.add(money, delta);
        if (mode == Mode.LIMITED && delta < 0 && next < 0) return false;
        money = next;
        remember(new Flow(now, delta, reason, null, 0));
        return true;
    }

    private void remember(Flow flow) {
        // Flows are stored newest first and trimmed to 100.
        recent.addFirst(flow);
        while (recent.size() > 100) recent.removeLast();
        dirty = true;
    }

    public synchronized List<Flow> recentFlows(int limit) {
        List<Flow> out = new ArrayList<>(recent);
        return out.subList(0, Math.min(limit, out.size()));
    }

    public synchronized List<Map.Entry<String, Long>> topStock(int limit) {
        // Lists only positive stock, largest first. Map.entry makes immutable pairs that are
        // detached from the live map.
        return stock.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(e -> Map.entry(e.getKey(), e.getValue()))
                .toList();
    }

    public synchronized long stockOf(String itemId) { return stock.getOrDefault(itemId, 0L); }

    public synchronized boolean consumeDirty() {
        boolean d = dirty;
        dirty = false;
        return d;
    }

    /**
     * Mutable holder used for saving, and it carries neither the mode nor the dirty flag.
     */
    public static final class Data {
        public long money;
        public long totalIn;
        public long totalOut;
        public Map<String, Long> stock = new LinkedHashMap<>();
        public Map<String, Long> itemsBoughtFromPlayers = new LinkedHashMap<>();
        public Map<String, Long> itemsSoldToPlayers = new LinkedHashMap<>();
        public List<Flow> recent = new ArrayList<>();
    }

    public synchronized Data toData() {
        Data d = new Data();
        d.money = money;
        d.totalIn = totalIn;
        d.totalOut = totalOut;
        d.stock.putAll(stock);
        d.itemsBoughtFromPlayers.putAll(itemsBoughtFromPlayers);
        d.itemsSoldToPlayers.putAll(itemsSoldToPlayers);
        d.recent.addAll(recent);
        return d;
    }

    public synchronized void load(Data d) {
        stock.clear();
        itemsBoughtFromPlayers.clear();
        itemsSoldToPlayers.clear();
        recent.clear();
        // With null data the maps and flows are emptied, but the balance and totals keep their old
        // values.
        if (d == null) return;
        money = d.money;
        // Negative totals are raised to zero, while the balance is taken as is and may be
        // negative.
        totalIn = Math.max(0, d.totalIn);
        totalOut = Math.max(0, d.totalOut);
        if (d.stock != null) d.stock.forEach((k, v) -> { if (k != null && v != null) stock.put(k, v); });
        if (d.itemsBoughtFromPlayers != null) d.itemsBoughtFromPlayers.forEach((k, v) -> { if (k != null && v != null) itemsBoughtFromPlayers.put(k, v); });
        if (d.itemsSoldToPlayers != null) d.itemsSoldToPlayers.forEach((k, v) -> { if (k != null && v != null) itemsSoldToPlayers.put(k, v); });
        // Flows keep their saved newest-first order, null entries are dropped, and at most 100 are
        // loaded.
        if (d.recent != null) d.recent.stream().filter(f -> f != null).limit(100).forEach(recent::addLast);
    }
}

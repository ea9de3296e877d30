package tamir.simpleaddons.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Shared state about which UUID the Keeper uses and how it is shown. */
public final class KeeperFlag {
    /**
     * These fields are written by FabricAddon.applyConfig and read without locking, so they are
     * volatile.
     */
    private static volatile UUID keeper;
    private static volatile boolean showInTab;
    private static volatile boolean showBalance;
    private static volatile boolean loadChunks;

    private KeeperFlag() {}

    public static void set(UUID uuid) {
        keeper = uuid;
    }

    public static UUID get() {
        return keeper;
    }

    public static void setVisibility(boolean tab, boolean balance) {
        showInTab = tab;
        showBalance = balance;
    }

    /** Keep the area around the Keeper loaded. */
    public static void setLoadChunks(boolean load) {
        loadChunks = load;
    }

    public static boolean loadChunks() {
        return loadChunks;
    }

    /** Whether a player-list entry is allowed at all. */
    public static boolean showInTab() {
        return showInTab;
    }

    /** Whether the Keeper shows a balance. */
    public static boolean showBalance() {
        return showBalance;
    }

    /**
     * This is false when no Keeper is set or when uuid is null.
     */
    public static boolean is(UUID uuid) {
        UUID k = keeper;
        return k != null && k.equals(uuid);
    }

    /** The same players without the Keeper; the given list itself when the Keeper is not in it. */
    public static List<ServerPlayer> withoutKeeper(List<ServerPlayer> players) {
        // The field is read once so that one call uses a single UUID throughout.
        UUID k = keeper;
        // A null or empty list is returned unchanged.
        if (k == null || players == null || players.isEmpty()) return players;
        boolean present = false;
        for (ServerPlayer p : players) {
            if (k.equals(p.getUUID())) { present = true; break; }
        }
        if (!present) return players;
        // A copy is made only when the Keeper is present. It keeps the original order.
        List<ServerPlayer> out = new ArrayList<>(players.size());
        for (ServerPlayer p : players) if (!k.equals(p.getUUID())) out.add(p);
        return out;
    }
}

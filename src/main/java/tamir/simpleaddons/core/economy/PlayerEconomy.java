package tamir.simpleaddons.core.economy;

import java.util.UUID;

/**
 * Read-only balance view of one tracked player for the economy engine.
 * Negative money values are clamped to 0.
 *
 * @param uuid           player id (matched against the excluded players)
 * @param name           last known name
 * @param wallet         wallet balance
 * @param bank           bank balance
 * @param lastSeenMillis last activity time, or a negative value when unknown
 * @param totalEarned    lifetime money earned, accumulated into the server flow
 * @param totalSpent     lifetime money spent
 * @param online         true when currently connected
 */
public record PlayerEconomy(
        UUID uuid,
        String name,
        long wallet,
        long bank,
        long lastSeenMillis,
        long totalEarned,
        long totalSpent,
        boolean online
) {
    public PlayerEconomy {
        // A null or blank name is replaced by a placeholder.
        name = name == null || name.isBlank() ? "Unknown Player" : name;
        // Clamping makes debts count as zero wealth and keeps lifetime totals from ever being
        // negative.
        wallet = Math.max(0, wallet);
        bank = Math.max(0, bank);
        totalEarned = Math.max(0, totalEarned);
        totalSpent = Math.max(0, totalSpent);
    }

    /** Wealth used for statistics: wallet only, or wallet + bank. */
    public long wealth(boolean includeBank) {
        if (!includeBank) {
            return wallet;
        }
        // wallet + bank can overflow for huge balances; saturate instead.
        long sum = wallet + bank;
        // Both values are >= 0, so overflow can only wrap to negative. Example: Long.MAX_VALUE + 1
        // -> Long.MAX_VALUE.
        return sum < 0 ? Long.MAX_VALUE : sum;
    }
}

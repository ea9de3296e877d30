package tamir.simpleaddons.core.economy;

import java.util.List;

/**
 * One gathered point-in-time picture of the player accounts plus the treasury's
 * cumulative money in/out. Pure container (no Minecraft types).
 *
 * @param takenAtMillis    when the snapshot was gathered
 * @param players          all player accounts (online or not); exclusion is
 *                         applied later by the analyzer
 * @param treasuryMoneyIn  cumulative money into the treasury
 * @param treasuryMoneyOut cumulative money out of the treasury
 */
public record EconomySnapshot(
        long takenAtMillis,
        List<PlayerEconomy> players,
        long treasuryMoneyIn,
        long treasuryMoneyOut
) {
    public EconomySnapshot {
        // A null list becomes empty. List.copyOf makes the list unmodifiable and throws on null
        // entries.
        players = players == null ? List.of() : List.copyOf(players);
    }

    /** Empty snapshot (no data). */
    public static EconomySnapshot empty(long nowMillis) {
        // No players and zero treasury totals. Analyzing it gives zero totals and no active
        // players.
        return new EconomySnapshot(nowMillis, List.of(), 0L, 0L);
    }
}

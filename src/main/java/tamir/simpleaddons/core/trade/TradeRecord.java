/*
 * Immutable record of one completed trade, stored by TradeLog, which reads its time, kind and item
 * id.
 */
package tamir.simpleaddons.core.trade;

import java.util.UUID;

public record TradeRecord(
        long atMillis,
        UUID player,
        String playerName,
        String itemId,
        int count,
        MoneyOffer.Kind kind,
        long money,
        long rate,
        String category,
        String profession,
        int villagerLevel
) {
}

/*
 * Describes one villager offer with up to two cost stacks and a result. Stack normalizes its
 * fields, so pricing code can test for empty and emerald stacks without null checks.
 */
package tamir.simpleaddons.core.trade;

public record OfferView(int index, Stack costA, Stack costB, Stack result, int uses, int maxUses, int villagerXp) {
    public static final String EMERALD = "minecraft:emerald";

    public record Stack(String itemId, int baseCount, int effectiveCount, String displayName) {
        /**
         * Negative counts become zero, and a null or blank display name falls back to the item id.
         */
        public Stack {
            itemId = itemId == null ? "minecraft:air" : itemId;
            baseCount = Math.max(0, baseCount);
            effectiveCount = Math.max(0, effectiveCount);
            displayName = displayName == null || displayName.isBlank() ? itemId : displayName;
        }

        public boolean isEmerald() { return EMERALD.equals(itemId) && effectiveCount > 0; }

        public boolean isEmpty() { return "minecraft:air".equals(itemId) || effectiveCount <= 0; }
    }

    /**
     * An offer whose maxUses is zero counts as out of stock from the start.
     */
    public boolean outOfStock() { return uses >= maxUses; }

    public int remainingUses() { return Math.max(0, maxUses - uses); }
}

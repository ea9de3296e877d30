package tamir.simpleaddons.core.optimize;

import java.util.Set;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * Smart Cleanup's keep/remove decisions. Conservative by construction: removal only
 * happens for entities that are older than the configured age, not near any player,
 * not important, not special and not whitelisted (arrows: not named). These
 * predicates are pure.
 */
public final class CleanupPolicy {
    private CleanupPolicy() {
    }

    /** Outcome for a cleanup candidate, with the reason when it is kept. */
    public enum Decision {
        REMOVE,
        KEEP_NEAR_PLAYER,
        KEEP_IMPORTANT,
        KEEP_RECENT,
        KEEP_WHITELISTED,
        KEEP_SPECIAL
    }

    /** Facts about an item entity. */
    public record ItemCandidate(
            String itemId,
            int ageTicks,
            boolean important,
            boolean special,
            double nearestPlayerDistSq
    ) {
    }

    /** An arrow candidate. */
    public record ArrowCandidate(
            String typeId,
            boolean inGround,
            int inGroundTicks,
            boolean named,
            double nearestPlayerDistSq
    ) {
    }

    /**
     * Rule order decides which reason is reported. Special beats whitelist, which beats important,
     * then player distance, then age. A null keepIds means no whitelist.
     */
    public static Decision decide(ItemCandidate c, AddonConfig.Cleanup cfg, Set<String> keepIds) {
        if (c.special()) {
            return Decision.KEEP_SPECIAL;
        }
        if (keepIds != null && keepIds.contains(c.itemId())) {
            return Decision.KEEP_WHITELISTED;
        }
        if (c.important()) {
            return Decision.KEEP_IMPORTANT;
        }
        double r = cfg.playerSafeRadius;
        // Squared distances are compared, so no square root is needed. An entity exactly on the
        // radius is kept.
        if (c.nearestPlayerDistSq() <= r * r) {
            return Decision.KEEP_NEAR_PLAYER;
        }
        // Age is in ticks and the setting is in seconds (20 ticks per second), so 300 s means 6
        // 000 ticks.
        if (c.ageTicks() < cfg.itemMinAgeSeconds * 20) {
            return Decision.KEEP_RECENT;
        }
        return Decision.REMOVE;
    }

    public static Decision decide(ArrowCandidate c, AddonConfig.Cleanup cfg) {
        // Only these two type ids can ever be removed. Every other id is kept as special.
        if (!"minecraft:arrow".equals(c.typeId()) && !"minecraft:spectral_arrow".equals(c.typeId())) {
            return Decision.KEEP_SPECIAL;
        }
        if (c.named()) {
            return Decision.KEEP_IMPORTANT;
        }
        // Arrows still in flight are kept and reported as recent.
        if (!c.inGround()) {
            return Decision.KEEP_RECENT;
        }
        double r = cfg.playerSafeRadius;
        if (c.nearestPlayerDistSq() <= r * r) {
            return Decision.KEEP_NEAR_PLAYER;
        }
        if (c.inGroundTicks() < cfg.arrowMinInGroundSeconds * 20) {
            return Decision.KEEP_RECENT;
        }
        return Decision.REMOVE;
    }
}

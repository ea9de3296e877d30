package tamir.simpleaddons.core.keeper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import tamir.simpleaddons.core.config.AddonConfig;

/** The Keeper's player id, the same on every start. */
public final class KeeperIdentity {

    private KeeperIdentity() {
    }

    /** The configured uuid when it parses, else the offline-mode id of the configured name. */
    public static UUID resolve(AddonConfig.Keeper keeper) {
        String configured = keeper.uuid == null ? "" : keeper.uuid.trim();
        if (!configured.isEmpty()) {
            try {
                return UUID.fromString(configured);
            } catch (IllegalArgumentException ignored) {
                // Falls through to the name-based id.
            }
        }
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + keeper.name).getBytes(StandardCharsets.UTF_8));
    }
}

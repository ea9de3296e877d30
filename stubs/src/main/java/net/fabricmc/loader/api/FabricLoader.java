// Stand-in for Fabric Loader's FabricLoader: the config folder and which mods are loaded (set by the host).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path configDir = Path.of("config");
    private volatile Set<String> mods = Set.of();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    /** Called by the host once it knows the game folder and the mods it loads. */
    public void setup(Path configDir, Set<String> modIds) {
        this.configDir = configDir;
        this.mods = Set.copyOf(modIds);
    }
}

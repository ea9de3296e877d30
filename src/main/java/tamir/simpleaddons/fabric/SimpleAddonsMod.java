package tamir.simpleaddons.fabric;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tamir.simpleaddons.fabric.selftest.SelfTest;

/**
 * Fabric entrypoint: Villager Balancing Bot, Server Optimization Engine and
 * Server Keeper, all in one mod.
 */
public final class SimpleAddonsMod implements ModInitializer {

    public static final String MOD_ID = "simpleaddons";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        FabricAddon addon = new FabricAddon(LOGGER);
        // INSTANCE is assigned before register(). Static helpers such as Reports read it and would
        // fail on null if called earlier.
        FabricAddon.INSTANCE = addon;
        addon.register();
        // A live test harness, present only when asked for.
        // Off unless -Dsimpleaddons.selftest=true is passed.
        if (Boolean.getBoolean("simpleaddons.selftest")) {
            SelfTest.register(addon);
        }
        LOGGER.info("Simple Eco Addons loaded (Villager Balancing Bot, Server Optimization Engine, Server Keeper).");
    }
}

/*
 * Tests ConfigIO against real files in a temp directory. A missing file is written with defaults.
 * A broken or empty file keeps the previous settings and leaves a copy named by the load time. An
 * old version is migrated and rewritten, and AddonConfig.effective turns jobs off only in a copy.
 */
package tamir.simpleaddons.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.config.ConfigIO;

class ConfigIOTest {
    @TempDir Path dir;

    @Test
    void missingFileWritesDefaultsAndSavedChangesLoadBack() throws Exception {
        // The parent folder sub does not exist yet; load creates it along with the file.
        Path file = dir.resolve("sub/config.json");
        ConfigIO.LoadResult first = ConfigIO.load(file, null, 1L);
        assertTrue(Files.exists(file));
        assertEquals(3, first.config().configVersion);
        assertEquals(6, first.config().pricing.categories.size());

        first.config().pricing.baseMoneyPerEmerald = 250;
        assertTrue(ConfigIO.save(file, first.config()));
        assertEquals(250, ConfigIO.load(file, null, 2L).config().pricing.baseMoneyPerEmerald);
    }

    @Test
    void brokenFileKeepsPreviousSettingsAndLeavesACopy() throws Exception {
        Path file = dir.resolve("config.json");
        Files.writeString(file, "{ \"enabled\": tru");
        AddonConfig previous = AddonConfig.defaults();
        previous.pricing.baseMoneyPerEmerald = 777;

        // 42 is the time passed to load and becomes the suffix of the quarantined copy,
        // config.json.broken-42.
        ConfigIO.LoadResult r = ConfigIO.load(file, previous, 42L);
        assertTrue(r.fileBroken());
        assertSame(previous, r.config());
        assertEquals("{ \"enabled\": tru", Files.readString(file));
        assertEquals("{ \"enabled\": tru", Files.readString(dir.resolve("config.json.broken-42")));

        // An empty file also counts as broken, not as missing.
        Files.writeString(file, "");
        assertTrue(ConfigIO.load(file, previous, 43L).fileBroken());
    }

    @Test
    void oldFileIsMigratedAndRewritten() throws Exception {
        Path file = dir.resolve("config.json");
        // Version 1 with both keeper flags false and the old modules map. After migration both
        // flags read true, Cleanup maps to cleanup.enabled, two warnings are reported and the file
        // is rewritten at version 3.
        Files.writeString(file, "{\"configVersion\":1,\"keeper\":{\"countAsOnlinePlayer\":false,"
                + "\"showInTabList\":false,\"x\":NaN},\"optimizer\":{\"modules\":{\"Cleanup\":true}}}");
        ConfigIO.LoadResult r = ConfigIO.load(file, null, 1L);
        assertEquals(3, r.config().configVersion);
        assertTrue(r.config().keeper.countAsOnlinePlayer);
        assertTrue(r.config().keeper.showInTabList);
        assertTrue(r.config().optimizer.cleanup.enabled);
        assertEquals(2, r.warnings().size());
        assertTrue(Files.readString(file).contains("\"configVersion\": 3"));
    }

    @Test
    void masterSwitchOffTurnsEveryJobOffInTheEffectiveCopyOnly() {
        AddonConfig c = AddonConfig.defaults();
        c.keeper.enabled = true;
        // With the master switch on, effective returns the same instance, not a copy.
        assertSame(c, c.effective());
        c.enabled = false;
        AddonConfig e = c.effective();
        assertFalse(e.features.economyAnalysis || e.features.serverOptimization || e.keeper.enabled);
        assertFalse(e.optimizer.moduleEnabled("entity"));
        assertTrue(c.keeper.enabled);
        assertTrue(c.optimizer.moduleEnabled("entity"));
    }
}

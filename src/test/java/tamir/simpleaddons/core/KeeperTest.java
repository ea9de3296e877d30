/*
 * Tests KeeperSupervisor through one timeline of ticks, failures and config changes, and tests
 * KeeperIdentity's choice between the configured uuid and the offline id of the name.
 */
package tamir.simpleaddons.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.keeper.KeeperIdentity;
import tamir.simpleaddons.core.keeper.KeeperSupervisor;
import tamir.simpleaddons.core.keeper.KeeperSupervisor.Action;
import tamir.simpleaddons.core.keeper.KeeperSupervisor.State;

class KeeperTest {

    @Test
    void supervisorJoinsLeavesAndBacksOff() {
        AddonConfig.Keeper cfg = AddonConfig.defaults().keeper;
        KeeperSupervisor s = new KeeperSupervisor();
        assertEquals(Action.NONE, s.tick(0, true, false, cfg));
        cfg.enabled = true;
        assertEquals(Action.NONE, s.tick(0, false, false, cfg));
        // Once enabled, a tick with the second argument true and the Keeper absent asks to join.
        assertEquals(Action.JOIN, s.tick(1, true, false, cfg));
        s.joinFailed(1, "refused", cfg);
        assertEquals(State.BACKING_OFF, s.state());
        assertEquals(Action.NONE, s.tick(10_000, true, false, cfg));
        // After the failure at 1 the join waits: nothing at 10 000, then JOIN at 10 001.
        assertEquals(Action.JOIN, s.tick(10_001, true, false, cfg));
        s.joinSucceeded(10_001);
        assertEquals(Action.NONE, s.tick(20_000, true, true, cfg));

        // Dropped: rejoin after the plain delay.
        assertEquals(Action.NONE, s.tick(30_000, true, false, cfg));
        assertEquals(Action.JOIN, s.tick(35_000, true, false, cfg));
        s.joinSucceeded(35_000);

        cfg.enabled = false;
        // Disabling while the Keeper is online asks him to leave and moves the state to DISABLED.
        assertEquals(Action.LEAVE, s.tick(40_000, true, true, cfg));
        assertEquals(State.DISABLED, s.state());

        cfg.enabled = true;
        cfg.autoRejoin = false;
        s.tick(41_000, true, true, cfg);
        s.tick(42_000, true, false, cfg);
        // With autoRejoin off, a drop after rejoining ends in GAVE_UP instead of another join.
        assertEquals(State.GAVE_UP, s.state());
    }

    @Test
    void identityIsTheConfiguredUuidElseTheNamesOfflineId() {
        AddonConfig.Keeper cfg = AddonConfig.defaults().keeper;
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:ServerKeeper".getBytes(StandardCharsets.UTF_8));
        assertEquals(offline, KeeperIdentity.resolve(cfg));
        cfg.uuid = "not-a-uuid";
        assertEquals(offline, KeeperIdentity.resolve(cfg));
        UUID fixed = UUID.randomUUID();
        // Spaces around the uuid are trimmed before it is parsed.
        cfg.uuid = " " + fixed + " ";
        assertEquals(fixed, KeeperIdentity.resolve(cfg));
    }
}

package tamir.simpleaddons.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Server Keeper, switched from his page of the admin panel (slot 12 on, 15 count, 19 tab, 20 balance). */
class KeeperTest {
    @TempDir
    Path dir;

    private static final String ON = "join Alice op\nas Alice sa\nclick Alice 16\nclick Alice 12\nwait 7\n";

    @Test
    void joinsHiddenAsAskedRejoinsAfterAKickAndLeavesWhenSwitchedOff() throws Exception {
        // Past two keep-alive rounds (15 s each): the Keeper is never pinged, so never timed out.
        String out = Host.run(dir, ON + "look Alice\nwait 32\nlist\nping\nclick Alice 19\nclick Alice 15\nlist\nping\n"
                + "quit ServerKeeper\nwait 7\nclick Alice 12\nwait 2\nlist\n");
        assertTrue(Host.screen(out, 0).contains("10: minecraft:armor_stand x1 \"Server Keeper: Online\""), out);
        assertTrue(Host.screen(out, 0).contains(" | In the world: entity id 2 at 0 1000 0 (minecraft:overworld) | "), out);
        assertTrue(out.contains("There are 2 of a max of 20 players online: Alice, ServerKeeper"), out);
        assertFalse(out.contains("Timed out"), out);
        assertTrue(out.contains("[ping] 2/20 online: Alice\n"), out);
        assertTrue(out.contains("There are 1 of a max of 20 players online: Alice\n"), out);
        assertTrue(out.contains("[ping] 1/20 online: Alice\n"), out);
        assertFalse(out.contains("[chat Alice] ServerKeeper joined the game"), out);
        String kicked = Host.after(out, "Server Keeper was disconnected by the server: Kicked by an operator");
        assertTrue(kicked.contains("Server Keeper 'ServerKeeper'"), out);
        assertTrue(Host.after(kicked, "Server Keeper 'ServerKeeper'").contains("Server Keeper left: Keeper disabled"), out);
        String keeper = UUID.nameUUIDFromBytes("OfflinePlayer:ServerKeeper".getBytes(StandardCharsets.UTF_8)).toString();
        String eco = Files.readString(dir.resolve("world/schooleco.json"));
        String lastSeen = Host.after(eco, "\"lastSeen\"");
        // SchoolEcoMixin keeps his joins and quits out of Simple Eco's player tracking.
        assertFalse(lastSeen.substring(0, lastSeen.indexOf('}')).contains(keeper), eco);
    }

    @Test
    void hisAccountMirrorsTheTreasuryAndMoneyPaidToHimGoesToIt() throws Exception {
        String out = Host.run(dir, ON + "money ServerKeeper\nmoney ServerKeeper 1500\nwait 6\nmoney ServerKeeper\n"
                + "click Alice 20\nwait 2\nmoney ServerKeeper\n");
        Matcher m = Pattern.compile("\\[money ServerKeeper\\] \\$([\\d,]+)").matcher(out);
        List<String> shown = new ArrayList<>();
        while (m.find()) shown.add(m.group(1));
        // The treasury, the payment, the treasury with the payment, nothing once the balance is hidden.
        assertEquals(List.of("0", "1,500", "1,500", "0"), shown, out);
        assertTrue(out.contains("Moved $1,500 paid to the Server Keeper into the treasury."), out);
    }
}

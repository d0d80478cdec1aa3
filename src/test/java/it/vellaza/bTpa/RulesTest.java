/*
 * Covers the rules, branches and error paths behind the jobs: the order of checks, ambiguity when
 * several requests are pending, countdown cancellation, trust, loading of malformed saved data,
 * font and message formatting, GUI switches and paging, and failed update checks. Each test
 * changes config through set or the config file, runs commands through the harness, then checks
 * replies, positions or plugin state.
 */
package it.vellaza.bTpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.vellaza.bTpa.model.PlayerData;
import it.vellaza.bTpa.util.FontUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The rules, branches and error paths the jobs rest on. */
class RulesTest extends ServerHarness {

    @Test
    void tpaChecksRunInOrder() {
        // An unknown name is refused before the self check, then a duplicate request, then a
        // second outgoing request while one is active.
        run(alice, "/tpa Nobody");
        assertGot(alice, msg("player-not-found"));
        run(alice, "/tpa Alice");
        assertGot(alice, msg("cannot-self-request"));
        run(alice, "/tpa Bob");
        run(alice, "/tpa Bob");
        assertGot(alice, msg("already-pending"));
        StandInPlayer carol = server.join("Carol");
        run(alice, "/tpa Carol");
        assertGot(alice, msg("outgoing-request-active"));

        run(alice, "/tpacancel");
        run(carol, "/tpablock Alice");
        run(carol, "/tpatoggle");
        run(alice, "/tpa Carol");
        // The target has both blocked the sender and turned requests off, and the reply is the
        // disabled one, so that check comes first.
        assertGot(alice, msg("player-tpa-disabled", "Carol"));

        set("teleport.cooldown", 10);
        run(bob, "/tpa Alice");
        run(bob, "/tpa Nobody");
        // The cooldown reply is matched only up to its seconds placeholder, because the remaining
        // time varies. It replaces player-not-found, so the cooldown is checked before the name
        // lookup.
        assertTrue(gotStarting(bob, msg("cooldown").substring(0, msg("cooldown").indexOf("{seconds}"))));
        assertNotGot(bob, msg("player-not-found"));
    }

    @Test
    void acceptAndDenyWithNoneOneOrSeveralPending() {
        run(bob, "/tpaccept");
        run(bob, "/tpdeny");
        assertEquals(2, count(bob, msg("no-pending-request")));

        StandInPlayer carol = server.join("Carol");
        run(alice, "/tpa Bob");
        run(carol, "/tpa Bob");
        run(bob, "/tpaccept");
        // With two requests pending, a bare accept counts as no-pending-request: 2 earlier plus
        // this one makes 3.
        assertEquals(3, count(bob, msg("no-pending-request")));

        run(bob, "/tpdeny Carol");
        assertGot(carol, msg("request-denied-sender", "Bob"));
        run(bob, "/tpaccept");
        // Once one sender has been denied by name, a single request remains and the bare accept
        // answers it.
        assertGot(alice, msg("request-accepted-sender", "Bob"));
    }

    @Test
    void tpahereMovesTheTarget() {
        run(alice, "/tpahere Bob");
        run(bob, "/tpaccept");
        server.tick(80);

        // tpahere moves the target to the sender at x 0, while the sender stays put.
        assertEquals(0, bob.getLocation().getX());
        assertEquals(0, alice.getLocation().getX());
    }

    @Test
    void countdownCancelledByMovingOrDamageButNotBySmallSteps() {
        StandInPlayer carol = server.join("Carol");
        run(alice, "/tpa Bob");
        run(bob, "/tpaccept");
        server.tick(1);
        // A 0.4-block shift during the countdown is tolerated, and the teleport to x 100 still
        // happens.
        server.move("Alice", 0.4, 64, 0, "world");
        server.tick(80);
        assertEquals(100, alice.getLocation().getX());

        run(alice, "/tpa Carol");
        run(carol, "/tpaccept");
        server.tick(1);
        // A 0.6-block shift from x 100 cancels, and the player stays at x 100.6.
        server.move("Alice", 100.6, 64, 0, "world");
        server.tick(80);
        assertGot(alice, msg("teleport-cancelled-move"));
        assertEquals(100.6, alice.getLocation().getX());

        run(alice, "/tpa Carol");
        run(carol, "/tpaccept");
        server.damage("Alice");
        server.tick(80);
        assertGot(alice, msg("teleport-cancelled-damage"));
        assertEquals(100.6, alice.getLocation().getX());

        set("teleport.cancel-on-damage", false);
        run(alice, "/tpa Carol");
        run(carol, "/tpaccept");
        server.damage("Alice");
        server.tick(80);
        // With damage cancellation off, the countdown finishes at the third player's x 200.
        assertEquals(200, alice.getLocation().getX());
    }

    @Test
    void autoAcceptFromTrustedFriendsHonoursMutualTrust() {
        run(alice, "/tpafriend req Bob");
        run(bob, "/tpafriend accept Alice");
        // Only one side removes the trust, but auto-accept still happens while mutual trust is not
        // required.
        run(alice, "/tpafriend remove Bob");

        run(alice, "/tpa Bob");
        assertGot(bob, msg("tpauto-accepted-target", "Alice"));
        server.tick(80);

        set("security.require-mutual-trust", true);
        run(alice, "/tpa Bob");
        assertEquals(List.of("/tpaccept Alice", "/tpdeny Alice"), clicks(bob));
        // With mutual trust required, the prompt returns and the auto-accept count stays at 1.
        assertEquals(1, count(bob, msg("tpauto-accepted-target", "Alice")));
    }

    @Test
    void savedDataLoadsBackSkippingMalformedAndNeverSeenEntries() throws Exception {
        UUID carol = UUID.randomUUID();
        YamlConfiguration saved = new YamlConfiguration();
        saved.set("blocked-players", List.of("not-a-uuid", bob.getUniqueId().toString()));
        // The malformed strings are skipped in both lists, and a trusted UUID the server has never
        // seen is skipped with a log line, leaving one valid entry in each list.
        saved.set("trusted-friends", List.of(UUID.randomUUID().toString(), "bad", alice.getUniqueId().toString()));
        saved.set("stats.sent", 3);
        saved.save(new File(plugin.getDataFolder(), "playerdata/" + carol + ".yml"));

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(carol);
        assertEquals(List.of(bob.getUniqueId()), List.copyOf(data.getBlockedPlayers()));
        assertEquals(List.of(alice.getUniqueId()), List.copyOf(data.getTrustedFriends()));
        assertEquals(3, data.getTotalTpaSent());
        assertTrue(server.log.stream().anyMatch(line -> line.contains("Skipping unknown trusted-friend entry")));
    }

    @Test
    void smallCapsLeaveBracesAndColourCodesAlone() {
        // Small caps leave the placeholder text and each colour code with its letter untouched.
        assertEquals("ʜɪ {player} &aᴏᴋ §bx", FontUtil.toSmallCapsSafe("Hi {player} &aok §bx"));
        set("unicode-font", false);
        // With the unicode font off, formatUi only translates colour codes.
        assertEquals("§aHi {player}", plugin.formatUi("&aHi {player}"));
    }

    @Test
    void missingMessageKeyNamesTheKey() throws Exception {
        editConfigFile("messages.request-sent", null);
        server.dispatch(server.console, "/tpareload");
        set("gui.outgoing-enabled", false);
        run(alice, "/tpa Bob");

        // The missing key's name appears in the reply, under the default prefix.
        assertGot(alice, plugin.formatUi("&8[&6bTpa&8]&r &cMessage not found: request-sent"));
    }

    @Test
    void guiSwitchTurnsEveryMenuOff() {
        set("gui.enabled", false);
        set("gui.outgoing-enabled", true);
        run(alice, "/tpa");
        // gui.enabled overrides gui.outgoing-enabled: /tpa without a name prints usage, and no
        // menu opens anywhere.
        assertGot(alice, plugin.formatUi("&7Usage: &b/tpa <player>"));
        run(alice, "/tpagui");
        assertGot(alice, plugin.formatUi("&7TPA selector GUI is currently disabled."));

        run(alice, "/tpa Bob");
        server.tick(5);
        assertGot(alice, msg("request-sent", "Bob"));
        assertNull(alice.getOpenView());
        assertNull(bob.getOpenView());
    }

    @Test
    void selectorPagesFortySixOthersOverTwoPages() {
        // 45 joined players plus the target make 46 others. 45 fit on the first page, which shows
        // a next arrow in slot 53.
        for (int i = 0; i < 45; i++) server.join(String.format("P%02d", i));
        run(alice, "/tpagui");
        assertEquals(Material.ARROW, alice.getOpenView().getTopInventory().getItem(53).getType());

        server.click("Alice", 53, false);
        Inventory second = alice.getOpenView().getTopInventory();
        assertEquals("P44", ((SkullMeta) second.getItem(0).getItemMeta()).getOwningPlayer().getName());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, second.getItem(1).getType());
        // The second page holds one head in slot 0 and filler after it, with a back arrow in slot
        // 45 and filler in slot 53 because there is no further page.
        assertEquals(Material.ARROW, second.getItem(45).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, second.getItem(53).getType());
    }

    @Test
    void menuClicksRecheckBeforeSending() {
        run(bob, "/tpatoggle");
        run(alice, "/tpagui");
        server.click("Alice", 0, false);
        // A head click rechecks the target's toggle at click time, even though the menu opened
        // before it.
        assertGot(alice, msg("player-tpa-disabled", "Bob"));

        run(bob, "/tpatoggle");
        set("gui.outgoing-enabled", true);
        run(alice, "/tpa Bob");
        run(bob, "/tpablock Alice");
        server.click("Alice", 10, false);
        assertGot(alice, msg("player-blocked-you", "Bob"));
        // The block made after the outgoing menu opened is caught on confirm, and the target
        // receives no prompt.
        assertTrue(clicks(bob).isEmpty());
    }

    @Test
    void acceptanceRateIsZeroWithNothingReceived() {
        run(alice, "/tpastats");
        // With nothing received, the rate shows 0% rather than dividing by zero.
        assertGot(alice, "§aAcceptance Rate: §f0%");
    }

    @Test
    void blockErrorsAndConsoleRefusals() {
        run(alice, "/tpablock");
        assertGot(alice, msg("usage").replace("{usage}", "/tpablock <player>"));
        run(alice, "/tpablock Alice");
        assertGot(alice, msg("cannot-block-self"));
        run(alice, "/tpablock Bob");
        run(alice, "/tpablock Bob");
        assertGot(alice, msg("already-blocked", "Bob"));
        run(alice, "/tpaunblock Nobody");
        // An unknown name in unblock reports not-blocked with the name as typed.
        assertGot(alice, msg("not-blocked", "Nobody"));

        server.dispatch(server.console, "/tpa Bob");
        server.dispatch(server.console, "/tpastats");
        // The console gets exactly two lines: /tpa is player-only, and /tpastats without a name
        // needs one.
        assertEquals(List.of(msg("player-only"), "§cUsage: /tpastats <player>"), server.consoleReceived);
    }

    @Test
    void failedUpdateCheckLogsOneWarning() throws Exception {
        // A URL the check cannot read, so the only outcome is the failure path.
        editConfigFile("update-checker.url", "http://127.0.0.1:1/");
        restart();
        awaitLog("WARNING");
        // The extra 100 ms confirms that no second warning follows, since the next run is six
        // hours away.
        Thread.sleep(100);

        assertEquals(1, server.log.stream().filter(line -> line.contains("WARNING: Update check failed")).count(), server.log::toString);
        assertFalse(server.log.stream().anyMatch(line -> line.contains("new version")));
    }
}

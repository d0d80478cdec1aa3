/*
 * Drives each player-facing job end to end through the harness. run dispatches a command as a
 * player, tick advances server time, and click and drag fire inventory events on the open menu.
 * The checks then read the chat lines, click commands, positions and saved YAML files each job
 * should produce. msg builds the expected configured text for a key and player name, so the
 * assertions follow the configuration rather than fixed wording. In these worlds the sender starts
 * at x 0, the second player stands at x 100 and a third at x 200.
 */
package it.vellaza.bTpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.vellaza.bTpa.gui.TpaGui;
import it.vellaza.bTpa.gui.TpaOutgoingGui;
import it.vellaza.bTpa.gui.TpaRequestGui;
import it.vellaza.bTpa.model.PlayerData;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** One test for each job the plugin offers, started as a player would start it. */
class JobsTest extends ServerHarness {

    /**
     * Clicks the first click command in the target's chat, which is the accept one, then waits 80
     * ticks. At 20 ticks per second that is 4 seconds, more than the 3-second countdown seen on
     * the action bar.
     */
    private void acceptAndWait() {
        run(bob, clicks(bob).get(0));
        server.tick(80);
    }

    @Test
    void pluginStartsAndStopsEndingCountdownsAndSavingData() {
        assertTrue(new File(plugin.getDataFolder(), "config.yml").exists());
        assertTrue(server.log.contains("[bTpa] bTpa v1.0.0 enabled."), server.log::toString);

        run(alice, "/tpa Bob");
        run(bob, "/tpaccept");
        stopServer();
        server.tick(80);

        // x 0 is the starting point: a finished teleport to the target would have put this player
        // at x 100.
        assertEquals(0, alice.getLocation().getX());
        File saved = new File(plugin.getDataFolder(), "playerdata/" + bob.getUniqueId() + ".yml");
        assertEquals(1, YamlConfiguration.loadConfiguration(saved).getInt("stats.accepted", 0));
    }

    @Test
    void tpaSendsClickableRequestWithHelpAndCompletion() {
        run(alice, "/tpa Bob");

        assertGot(alice, msg("request-sent", "Bob"));
        assertGot(bob, msg("request-received", "Alice"));
        // The two click commands come in this order, accept then deny; acceptAndWait relies on
        // index 0 and the deny test on index 1.
        assertEquals(List.of("/tpaccept Alice", "/tpdeny Alice"), clicks(bob));

        run(alice, "/tpa help");
        assertTrue(gotStarting(alice, plugin.formatUi(" &b/tpablock")));
        // For the partial name "B" the expected completion list keeps "help" first, ahead of the
        // matching online name.
        assertEquals(List.of("help", "Bob"), server.tabComplete(alice, "/tpa B"));
    }

    @Test
    void tpahereAsksTargetToComeWithCompletion() {
        run(alice, "/tpahere Bob");

        assertGot(alice, msg("teleport-here-request-sent", "Bob"));
        assertGot(bob, msg("teleport-here-request-received", "Alice"));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "/tpahere B"));
        // The trailing space starts a second argument, for which nothing is suggested.
        assertEquals(List.of(), server.tabComplete(alice, "/tpahere Bob "));
    }

    @Test
    void acceptCountsDownOnActionBarThenTeleports() {
        run(alice, "/tpa Bob");
        acceptAndWait();

        // The countdown is shown on the action bar each second; both the 3 and the 1 frame are
        // checked.
        assertGot(alice, "[action bar] " + msg("teleporting").replace("{seconds}", "3"));
        assertGot(alice, "[action bar] " + msg("teleporting").replace("{seconds}", "1"));
        assertTrue(gotStarting(alice, "[sound] minecraft:entity.enderman.teleport"));
        assertGot(alice, msg("teleport-success"));
        assertEquals(100, alice.getLocation().getX());
    }

    @Test
    void denyTellsTheSender() {
        run(alice, "/tpa Bob");
        run(bob, clicks(bob).get(1));

        assertGot(bob, msg("request-denied", "Alice"));
        assertGot(alice, msg("request-denied-sender", "Bob"));
    }

    @Test
    void cancelDropsOutgoingRequests() {
        run(alice, "/tpa Bob");
        run(alice, "/tpacancel");

        // The cancel message fills its player placeholder with "(multiple)" rather than a single
        // name, and the target then has nothing left to accept.
        assertGot(alice, msg("request-cancelled", "(multiple)"));
        run(bob, "/tpaccept");
        assertGot(bob, msg("no-pending-request"));
    }

    /**
     * In the selector, slot 0 holds the head of the only other online player and slot 47 switches
     * to the TPAHERE selector. A head click there sends a tpahere request and closes the menu.
     * /tpa with no argument opens the selector too, and slot 51 closes it.
     */
    @Test
    void selectorSwitchesModeAndSendsOnHeadClick() {
        run(alice, "/tpagui");
        TpaGui gui = assertInstanceOf(TpaGui.class, alice.getOpenView().getTopInventory().getHolder());
        assertEquals(bob.getUniqueId(), ((SkullMeta) gui.getInventory().getItem(0).getItemMeta()).getOwningPlayer().getUniqueId());

        server.click("Alice", 47, false);
        TpaGui here = (TpaGui) alice.getOpenView().getTopInventory().getHolder();
        assertEquals(TpaGui.GuiType.TPAHERE_SELECTOR, here.getGuiType());
        server.click("Alice", 0, false);

        assertNull(alice.getOpenView());
        assertGot(bob, msg("teleport-here-request-received", "Alice"));

        run(alice, "/tpa");
        server.click("Alice", 51, false);
        assertNull(alice.getOpenView());
    }

    @Test
    void outgoingMenuSendsOnAcceptAndCancelsOnDeny() {
        set("gui.outgoing-enabled", true);
        run(alice, "/tpa Bob");
        assertInstanceOf(TpaOutgoingGui.class, alice.getOpenView().getTopInventory().getHolder());
        server.click("Alice", 16, false);
        assertNull(alice.getOpenView());
        assertGot(alice, plugin.formatUi("&7Request cancelled."));
        assertNotGot(bob, msg("request-received", "Alice"));

        run(alice, "/tpa Bob");
        server.click("Alice", 10, false);
        assertGot(alice, msg("request-sent", "Bob"));
        assertGot(bob, msg("request-received", "Alice"));
    }

    @Test
    void incomingMenuOpensForTargetAndAnswers() throws InterruptedException {
        run(alice, "/tpa Bob");
        server.tick(5);
        // The target's incoming menu opens a few ticks after the request. In it, slot 16 denies
        // and slot 12 accepts.
        assertInstanceOf(TpaRequestGui.class, bob.getOpenView().getTopInventory().getHolder());
        server.click("Bob", 16, false);
        assertGot(alice, msg("request-denied-sender", "Bob"));

        // A later request that the open menu does not show is not the one answered.
        StandInPlayer carol = server.join("Carol");
        run(alice, "/tpa Bob");
        server.tick(5);
        // The 5 ms sleep gives the later request a later millisecond timestamp. The accept click
        // must answer the request the open menu shows, not the newest one.
        Thread.sleep(5);
        run(carol, "/tpa Bob");
        server.click("Bob", 12, false);
        assertGot(alice, msg("request-accepted-sender", "Bob"));
        assertNotGot(carol, msg("request-accepted-sender", "Bob"));
    }

    @Test
    void menusCannotBeLooted() {
        run(alice, "/tpagui");
        InventoryView view = alice.getOpenView();

        // Slot 49 is in the top menu and slot 60 lies past its 54 slots, in the player's own
        // inventory, yet both clicks are cancelled while the menu is open. A drag touching top
        // slot 3 is cancelled, a drag only in the bottom inventory is allowed, and creative-mode
        // events are cancelled too.
        assertTrue(server.click("Alice", 49, false).isCancelled());
        assertTrue(server.click("Alice", 60, false).isCancelled());
        assertTrue(server.drag("Alice", Set.of(3, 70)).isCancelled());
        assertFalse(server.drag("Alice", Set.of(70)).isCancelled());
        InventoryCreativeEvent creative = new InventoryCreativeEvent(view);
        server.getPluginManager().callEvent(creative);
        assertTrue(creative.isCancelled());
    }

    @Test
    void toggleTurnsRequestsOffAndSaves() {
        run(bob, "/tpatoggle");
        assertGot(bob, msg("tpa-disabled"));
        run(alice, "/tpa Bob");
        assertGot(alice, msg("player-tpa-disabled", "Bob"));

        File saved = new File(plugin.getDataFolder(), "playerdata/" + bob.getUniqueId() + ".yml");
        // The default of true means a missing key would fail this check, so the file must actually
        // hold false.
        assertFalse(YamlConfiguration.loadConfiguration(saved).getBoolean("tpa-enabled", true));
    }

    @Test
    void autoAcceptTeleportsWithoutAPrompt() {
        run(bob, "/tpauto");
        assertGot(bob, msg("tpauto-enabled"));
        run(alice, "/tpa Bob");
        server.tick(80);

        assertGot(bob, msg("tpauto-accepted-target", "Alice"));
        // No accept/deny prompt appears, yet the sender arrives at the target's x 100 once the
        // countdown ends.
        assertTrue(clicks(bob).isEmpty());
        assertEquals(100, alice.getLocation().getX());
    }

    @Test
    void friendsRequestAcceptListRemoveWithCompletion() {
        run(alice, "/tpafriend req Bob");
        assertGot(alice, msg("friend-request-sent", "Bob"));
        assertEquals(List.of("/tpafriend accept Alice", "/tpafriend deny Alice"), clicks(bob));
        run(bob, clicks(bob).get(0));

        // Accepting a friend request records trust in both players' data, not only the sender's.
        assertTrue(plugin.getPlayerDataManager().getPlayerData(alice.getUniqueId()).isTrusted(bob.getUniqueId()));
        assertTrue(plugin.getPlayerDataManager().getPlayerData(bob.getUniqueId()).isTrusted(alice.getUniqueId()));
        run(alice, "/tpafriend list");
        assertGot(alice, plugin.formatUi(" &bTrusted players: &7Bob"));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "/tpafriend remove "));

        run(alice, "/tpafriend remove Bob");
        assertGot(alice, msg("tpafriend-removed", "Bob"));
        run(bob, "/tpafriend req Alice");
        // A bare deny answers the single pending friend request without a name.
        run(alice, "/tpafriend deny");
        assertGot(bob, msg("friend-request-denied-sender", "Alice"));
        // Subcommands are completed by prefix: "re" offers req and remove.
        assertEquals(List.of("req", "remove"), server.tabComplete(alice, "/tpafriend re"));
    }

    @Test
    void blockRefusesRequestsUntilUnblockedWithCompletion() {
        assertEquals(List.of("Alice"), server.tabComplete(bob, "/tpablock A"));
        assertEquals(List.of(), server.tabComplete(bob, "/tpablock Alice "));
        run(bob, "/tpablock Alice");
        assertGot(bob, msg("player-blocked", "Alice"));
        run(alice, "/tpa Bob");
        assertGot(alice, msg("player-blocked-you", "Bob"));

        // After the blocked player quits, unblock has to resolve and complete an offline name. The
        // rejoined player gets a fresh object, and that player's request then goes through.
        server.quit("Alice");
        assertEquals(List.of("Alice"), server.tabComplete(bob, "/tpaunblock "));
        run(bob, "/tpaunblock Alice");
        assertGot(bob, msg("player-unblocked", "Alice"));
        StandInPlayer back = server.join("Alice");
        run(back, "/tpa Bob");
        assertGot(back, msg("request-sent", "Bob"));
    }

    @Test
    void reloadPicksUpEditedConfig() throws Exception {
        editConfigFile("messages.prefix", "&7[New]&r ");
        // The command runs from the console, and the confirmation must already carry the prefix
        // edited on disk.
        server.dispatch(server.console, "/tpareload");

        assertTrue(server.consoleReceived.contains(plugin.formatUi("&7[New]&r &aConfiguration reloaded.")), server.consoleReceived::toString);
    }

    @Test
    void backReturnsToWhereTheTeleportStarted() {
        run(alice, "/tpa Bob");
        acceptAndWait();
        run(alice, "/tpaback");
        server.tick(80);

        assertEquals(0, alice.getLocation().getX());
        // A completed back clears the stored location, so a second back has nowhere to go.
        run(alice, "/tpaback");
        assertGot(alice, msg("no-last-location"));
    }

    @Test
    void statsShowCountersForSelfAndFromConsole() {
        run(alice, "/tpa Bob");
        acceptAndWait();
        run(bob, "/tpastats");
        assertGot(bob, "§aTPA Accepted: §f1");
        // 1 accepted out of 1 received gives 100%.
        assertGot(bob, "§aAcceptance Rate: §f100%");

        server.dispatch(server.console, "/tpastats Alice");
        // From the console, a name argument shows that player's counters.
        assertTrue(server.consoleReceived.contains("§aTPA Sent: §f1"));
    }

    @Test
    void requestsAndFriendRequestsExpire() throws InterruptedException {
        set("teleport.request-expire", 1);
        set("friend.request-expire", 1);
        run(alice, "/tpa Bob");
        run(alice, "/tpafriend req Bob");
        // With both expiries at 1 second, 1100 ms passes the 1000 ms threshold. The 20 ticks then
        // let the plugin's periodic expiry run and notify the sender.
        Thread.sleep(1100);
        server.tick(20);

        assertGot(alice, msg("request-expired", "Bob"));
        assertGot(alice, msg("friend-request-expired"));
        run(bob, "/tpaccept");
        run(bob, "/tpafriend accept");
        // Both the teleport accept and the friend accept find nothing pending, and both report
        // no-pending-request.
        assertEquals(2, count(bob, msg("no-pending-request")));
    }

    @Test
    void playerDataPersistsAcrossQuitAndRestart() {
        run(alice, "/tpatoggle");
        run(alice, "/tpauto");
        run(alice, "/tpablock Bob");
        run(bob, "/tpafriend req Alice");
        run(alice, "/tpafriend accept");
        run(alice, "/tpa Bob");
        server.quit("Alice");
        File saved = new File(plugin.getDataFolder(), "playerdata/" + alice.getUniqueId() + ".yml");
        // The quit alone must write the file: the sent counter is 1 before any restart.
        assertEquals(1, YamlConfiguration.loadConfiguration(saved).getInt("stats.sent", 0));
        restart();

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(alice.getUniqueId());
        assertFalse(data.isTpaEnabled());
        assertTrue(data.isAutoAcceptEnabled());
        assertTrue(data.isBlocked(bob.getUniqueId()));
        assertTrue(data.isTrusted(bob.getUniqueId()));
    }

    @Test
    void quitDropsCountdownAndRequestsBothWays() {
        StandInPlayer carol = server.join("Carol");
        run(bob, "/tpa Alice");
        run(alice, "/tpa Carol");
        run(carol, "/tpaccept");
        run(alice, "/tpa Bob");
        server.quit("Alice");
        // Quitting must end the player's countdown at once, not only after the ticks below.
        assertFalse(plugin.getTpaManager().isTeleporting(alice.getUniqueId()));
        server.tick(80);

        assertEquals(0, alice.getLocation().getX());
        run(bob, "/tpaccept");
        // The request from the quitter is gone, and so is the request to the quitter: otherwise
        // the second player's new request would be refused as an active outgoing one.
        assertGot(bob, msg("no-pending-request"));
        run(bob, "/tpa Carol");
        assertGot(bob, msg("request-sent", "Carol"));
    }

    @Test
    void updateCheckLogsBothVersions() throws Exception {
        // Port 0 binds any free local port; the handler answers every path with the body 9.9.9.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = "9.9.9".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            editConfigFile("update-checker.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
            restart();
            // The check runs asynchronously after restart, so the test waits for the log line
            // before asserting on it.
            awaitLog("9.9.9");
            assertTrue(server.log.stream().anyMatch(l -> l.contains("9.9.9") && l.contains("1.0.0")), server.log::toString);
        } finally {
            http.stop(0);
        }
    }

    @Test
    void messagesCarryPrefixColoursAndSmallCaps() {
        run(alice, "/tpa Bob");
        // The prefix and text come out in small caps with their colour codes, while the player
        // name keeps its own letters.
        assertGot(alice, "§8[§6ʙᴛᴘᴀ§8]§r §aᴛᴇʟᴇᴘᴏʀᴛ ʀᴇǫᴜᴇѕᴛ ѕᴇɴᴛ ᴛᴏ Bob.");
    }

    @Test
    void eachCommandRefusesAPlayerWithoutItsNode() {
        // Each pair is a permission node and a command that needs it; the stats command with
        // another player's name needs the separate stats.others node.
        String[][] cases = {
            {"btpa.use", "/tpa Bob"}, {"btpa.use", "/tpahere Bob"}, {"btpa.use", "/tpaccept"}, {"btpa.use", "/tpdeny"},
            {"btpa.use", "/tpagui"}, {"btpa.use", "/tpacancel"}, {"btpa.use", "/tpafriend list"}, {"btpa.use", "/tpablock Bob"},
            {"btpa.use", "/tpaunblock Bob"}, {"btpa.toggle", "/tpatoggle"}, {"btpa.auto", "/tpauto"}, {"btpa.back", "/tpaback"},
            {"btpa.stats", "/tpastats"}, {"btpa.stats.others", "/tpastats Bob"}, {"btpa.reload", "/tpareload"},
        };
        for (String[] c : cases) {
            server.perm("Alice", c[0], false);
            int before = alice.received.size();
            run(alice, c[1]);
            // For each case, exactly one new line must arrive, the no-permission message, and the
            // node is restored before the next case.
            assertEquals(List.of(msg("no-permission")), alice.received.subList(before, alice.received.size()), c[1]);
            server.perm("Alice", c[0], true);
        }
    }
}

package it.vellaza.bTpa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server in a temp folder, loads the plugin from plugin.yml as the server
 * does, and joins Alice and Bob. Requests go out without the confirmation menu and without a
 * cooldown unless a test turns them back on.
 */
abstract class ServerHarness {

    private static final Pattern CLICK = Pattern.compile("\\[runs (/[^\\]]+)\\]");

    @TempDir
    File dir;
    StandInServer server;
    BTpa plugin;
    StandInPlayer alice;
    StandInPlayer bob;
    private boolean stopped;

    @BeforeEach
    void startServer() {
        start();
        alice = server.join("Alice");
        bob = server.join("Bob");
    }

    @AfterEach
    void stopServer() {
        if (!stopped) server.stop();
        stopped = true;
    }

    private void start() {
        server = new StandInServer(dir, null);
        plugin = (BTpa) server.loadFromClasspath();
        stopped = false;
        set("gui.outgoing-enabled", false);
        set("teleport.cooldown", 0);
    }

    /** Stops the server and starts a new one in the same folder; nobody is online after it. */
    void restart() {
        stopServer();
        start();
    }

    void set(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    void editConfigFile(String path, Object value) throws IOException {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    void run(StandInPlayer player, String line) {
        server.dispatch(player, line);
    }

    String msg(String key) {
        return plugin.getMessage(key);
    }

    String msg(String key, String name) {
        return plugin.getMessage(key).replace("{player}", name);
    }

    /** The commands behind the clickable parts of the last clickable line the player got. */
    List<String> clicks(StandInPlayer player) {
        List<String> commands = new ArrayList<>();
        for (int i = player.received.size() - 1; i >= 0 && commands.isEmpty(); i--) {
            Matcher m = CLICK.matcher(player.received.get(i));
            while (m.find()) commands.add(m.group(1));
        }
        return commands;
    }

    static void assertGot(StandInPlayer player, String line) {
        assertTrue(player.received.contains(line), () -> player.getName() + " did not get: " + line + "\n" + String.join("\n", player.received));
    }

    static void assertNotGot(StandInPlayer player, String line) {
        assertFalse(player.received.contains(line), () -> player.getName() + " got: " + line);
    }

    static long count(StandInPlayer player, String line) {
        return player.received.stream().filter(line::equals).count();
    }

    /** Waits up to five seconds for a logged line holding the text: the update check runs off the tick thread. */
    void awaitLog(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (server.log.stream().noneMatch(line -> line.contains(text)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    static boolean gotStarting(StandInPlayer player, String prefix) {
        return player.received.stream().anyMatch(line -> line.startsWith(prefix));
    }
}

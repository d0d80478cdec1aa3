// Stand-in for a Paper server, not the real one: loads plugins as Paper would and lets players join,
// type commands, click menus and leave, all in memory, in a folder of its own.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps plugins, commands, permission defaults, grants, ops, online players and worlds in memory,
 * and registers itself with Bukkit on construction so plugin code reaches this same instance;
 * handle turns each input line into a join, quit, click, drag, move or command dispatch. The user
 * cache is read from usercache.yml when the server is built and rewritten on every join, so
 * hasPlayedBefore holds across restarts.
 */
public class StandInServer implements Server {
    /** A player known from an earlier join, or a name or UUID the server has never seen. */
    private record KnownPlayer(String getName, UUID getUniqueId, boolean hasPlayedBefore) implements OfflinePlayer {}

    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Map<String, Boolean>> grants = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    /** The name of each UUID that ever joined, kept in usercache.yml across restarts. */
    private final Map<String, String> userCache = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private int joins;
    /** Every line plugins logged, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Every line the console was sent, in order. */
    public final List<String> consoleReceived = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public void sendMessage(String message) {
            consoleReceived.add(message);
            print("CONSOLE", message);
        }
    };

    /** A server in the given folder; out, when not null, gets every line players and logs are shown. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        File cache = new File(folder, "usercache.yml");
        if (cache.exists()) {
            try (Reader reader = Files.newBufferedReader(cache.toPath(), StandardCharsets.UTF_8)) {
                Map<String, String> known = new Yaml().load(reader);
                if (known != null) userCache.putAll(known);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Bukkit.setServer(this);
        // No run sends usage data out: bStats is off unless someone turns it on here.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            YamlConfiguration config = new YamlConfiguration();
            config.set("enabled", false);
            try {
                config.save(bStats);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Loads, from the class path, the plugin whose plugin.yml is there, and enables it. */
    public JavaPlugin loadFromClasspath() {
        ClassLoader loader = getClass().getClassLoader();
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            return load(loader, new PluginDescriptionFile(yml));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public JavaPlugin loadJar(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            PluginDescriptionFile description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
            return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), description);
        }
    }

    private JavaPlugin load(ClassLoader loader, PluginDescriptionFile description) {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + description.getMain(), e);
        }
        description.getCommands().forEach((name, properties) -> {
            Map<String, Object> props = properties == null ? Map.of() : properties;
            PluginCommand command = new PluginCommand(name, (String) props.get("usage"));
            commands.put(name.toLowerCase(), command);
            Object aliases = props.getOrDefault("aliases", List.of());
            for (Object alias : aliases instanceof List<?> list ? list : List.of(aliases)) {
                commands.put(String.valueOf(alias).toLowerCase(), command);
            }
        });
        description.getPermissions().forEach((node, properties) ->
                permissionDefaults.put(node, properties == null ? "op" : String.valueOf(properties.getOrDefault("default", "op")).toLowerCase()));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String line = "[" + description.getName() + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage();
                log.add(line);
                print("LOG", line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        plugins.add(plugin);
        // Each plugin is enabled as soon as it is loaded, with no onLoad call, unlike Paper, which
        // loads every plugin before enabling any.
        plugin.setEnabled(true);
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plugin and stops the scheduler's thread. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            plugin.setEnabled(false);
        }
        scheduler.shutdown();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** Players get offline-mode UUIDs from their names, and join at distinct spots of "world". */
    public StandInPlayer join(String name) {
        // No PlayerJoinEvent is fired, unlike Paper, so listeners never hear of joins.
        UUID id = offlineId(name);
        StandInPlayer player = new StandInPlayer(this, name, id, userCache.containsKey(id.toString()),
                new Location(world("world"), 100 * joins++, 64, 0));
        online.put(id, player);
        userCache.put(id.toString(), name);
        try {
            Files.writeString(new File(folder, "usercache.yml").toPath(), new Yaml().dump(userCache), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        print(name, "joined at " + player.getLocation());
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.leave();
        print(name, "left");
    }

    public void op(String name) { ops.add(name.toLowerCase()); }

    public void perm(String name, String node, boolean value) {
        grants.computeIfAbsent(name.toLowerCase(), key -> new HashMap<>()).put(node, value);
    }

    /** A grant first, then the node's default from plugin.yml: true, false, op or not op; undeclared nodes are op-only. */
    boolean hasPermission(Player player, String node) {
        Boolean grant = grants.getOrDefault(player.getName().toLowerCase(), Map.of()).get(node);
        if (grant != null) return grant;
        boolean op = ops.contains(player.getName().toLowerCase());
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Runs a command line, with or without its leading slash, as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * The completions for a partial command line; a trailing space starts a new, empty argument.
     * Without a completer, the online names that start with the last argument, ignoring case.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) return List.of();
        List<String> completions = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        String last = words[words.length - 1].toLowerCase();
        return completions != null ? completions : online.values().stream().map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(last)).collect(Collectors.toList());
    }

    /** Clicks a raw slot of the player's open menu; a click nobody cancels takes the item out. */
    public InventoryClickEvent click(String name, int rawSlot, boolean right) {
        InventoryClickEvent event = new InventoryClickEvent(openView(name), rawSlot, right);
        pluginManager.callEvent(event);
        // The whole stack is cleared from the slot and goes nowhere, where Paper moves it to the
        // cursor.
        if (!event.isCancelled() && event.getCurrentItem() != null) {
            print(name, "took " + event.getCurrentItem().getType() + " from slot " + rawSlot);
            event.getClickedInventory().setItem(event.getSlot(), null);
        }
        return event;
    }

    public InventoryDragEvent drag(String name, Set<Integer> rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(openView(name), rawSlots);
        pluginManager.callEvent(event);
        print(name, event.isCancelled() ? "drag cancelled" : "dragged over " + rawSlots);
        return event;
    }

    public void move(String name, double x, double y, double z, String world) {
        player(name).moveTo(new Location(world(world), x, y, z));
    }

    public void damage(String name) { pluginManager.callEvent(new EntityDamageEvent(player(name))); }

    /** Carries out one line of the stand-in's input; "wait" and "stop" belong to the program's loop. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "op" -> op(words[1]);
            case "perm" -> perm(words[1], words[2], Boolean.parseBoolean(words[3]));
            case "tab" -> print(words[1], "completions " + tabComplete(player(words[1]), line.substring(line.indexOf('/'))));
            case "click" -> click(words[1], Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
            case "drag" -> drag(words[1], Arrays.stream(words).skip(2).map(Integer::valueOf).collect(Collectors.toSet()));
            case "move" -> move(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), words.length > 5 ? words[5] : "world");
            case "damage" -> damage(words[1]);
            default -> {
                if (words[0].startsWith("/")) dispatch(console, line.trim());
                else if (words.length > 1 && words[1].startsWith("/")) dispatch(player(words[0]), line.substring(line.indexOf('/')));
                else print("SERVER", "unknown input: " + line);
            }
        }
    }

    public StandInPlayer player(String name) {
        return online(name).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private Optional<StandInPlayer> online(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }

    private InventoryView openView(String name) {
        InventoryView view = player(name).getOpenView();
        if (view == null) throw new IllegalStateException(name + " has no menu open");
        return view;
    }

    void print(String who, String text) {
        if (out != null) out.println(who + ": " + text.replace("\n", "\n" + who + ": "));
    }

    private World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The shortest online name starting with the given one, ignoring case: an exact name first. */
    @Override
    public Player getPlayer(String name) {
        return online.values().stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }
    /**
     * A snapshot here, where Paper returns a live read-only view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        if (online.containsKey(id)) return online.get(id);
        return new KnownPlayer(userCache.get(id.toString()), id, userCache.containsKey(id.toString()));
    }

    /** An online player, else one the cache knows by that name, else a new offline-mode UUID. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Optional<StandInPlayer> player = online(name);
        if (player.isPresent()) return player.get();
        for (Map.Entry<String, String> known : userCache.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) return new KnownPlayer(known.getValue(), UUID.fromString(known.getKey()), true);
        }
        return new KnownPlayer(name, offlineId(name), false);
    }
}

/*
 * Plugin entry point. onEnable sets up metrics, writes the default config, builds the three
 * managers and the update checker, binds each command executor and both event listeners, and logs
 * a banner. onDisable stops the checker, shuts down the request manager and saves player data. The
 * managers live in fields and are reached through getters, so commands and listeners share state
 * through this one instance. getMessage and formatUi turn config text into colored chat text, and
 * the GUI flag methods combine a global switch with a switch for each screen.
 */
package it.vellaza.bTpa;

import it.vellaza.bTpa.command.TpaAcceptCommand;
import it.vellaza.bTpa.command.TpaAutoCommand;
import it.vellaza.bTpa.command.TpaBackCommand;
import it.vellaza.bTpa.command.TpaBlockCommand;
import it.vellaza.bTpa.command.TpaCancelCommand;
import it.vellaza.bTpa.command.TpaCommand;
import it.vellaza.bTpa.command.TpaDenyCommand;
import it.vellaza.bTpa.command.TpaFriendCommand;
import it.vellaza.bTpa.command.TpaGuiCommand;
import it.vellaza.bTpa.command.TpaHereCommand;
import it.vellaza.bTpa.command.TpaReloadCommand;
import it.vellaza.bTpa.command.TpaStatsCommand;
import it.vellaza.bTpa.command.TpaToggleCommand;
import it.vellaza.bTpa.command.TpaUnblockCommand;
import it.vellaza.bTpa.listener.PlayerListener;
import it.vellaza.bTpa.listener.TpaGuiListener;
import it.vellaza.bTpa.manager.FriendRequestManager;
import it.vellaza.bTpa.manager.PlayerDataManager;
import it.vellaza.bTpa.manager.TpaManager;
import it.vellaza.bTpa.util.FontUtil;
import it.vellaza.bTpa.util.UpdateChecker;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.plugin.java.JavaPlugin;

public final class BTpa extends JavaPlugin {

    /**
     * Assigned in onEnable and null until then, which is why onDisable checks each field before
     * using it.
     */
    private TpaManager tpaManager;
    private PlayerDataManager playerDataManager;
    private UpdateChecker updateChecker;
    private FriendRequestManager friendRequestManager;

    @Override
    public void onEnable() {
        int pluginId = 30032;
        Metrics metrics = new Metrics(this, pluginId);
        metrics.addCustomChart(new SimplePie("chart_id", () -> "My value"));
        
        // saveDefaultConfig writes the bundled config only if none exists yet, so later getConfig
        // lookups see the server's own edits. The second argument in each lookup covers a key that
        // is absent.
        saveDefaultConfig();

        // The managers are built before any executor or listener is registered, so their getters
        // return non-null by the time a command or event uses them.
        playerDataManager = new PlayerDataManager(this);
        tpaManager = new TpaManager(this);
        friendRequestManager = new FriendRequestManager(this);
        updateChecker = new UpdateChecker(this);
        // Paired with the stop call in onDisable.
        updateChecker.start();

        getCommand("tpa").setExecutor(new TpaCommand(this));
        getCommand("tpa").setTabCompleter(new TpaCommand(this));
        getCommand("tpahere").setExecutor(new TpaHereCommand(this));
        getCommand("tpahere").setTabCompleter(new TpaHereCommand(this));
        getCommand("tpaccept").setExecutor(new TpaAcceptCommand(this));
        getCommand("tpdeny").setExecutor(new TpaDenyCommand(this));
        getCommand("tpagui").setExecutor(new TpaGuiCommand(this));
        getCommand("tpareload").setExecutor(new TpaReloadCommand(this));
        getCommand("tpatoggle").setExecutor(new TpaToggleCommand(this));
        getCommand("tpauto").setExecutor(new TpaAutoCommand(this));
        getCommand("tpablock").setExecutor(new TpaBlockCommand(this));
        getCommand("tpablock").setTabCompleter(new TpaBlockCommand(this));
        getCommand("tpaunblock").setExecutor(new TpaUnblockCommand(this));
        getCommand("tpaunblock").setTabCompleter(new TpaUnblockCommand(this));
        getCommand("tpacancel").setExecutor(new TpaCancelCommand(this));
        getCommand("tpaback").setExecutor(new TpaBackCommand(this));
        getCommand("tpastats").setExecutor(new TpaStatsCommand(this));
        // getCommand returns null for a command the plugin descriptor does not declare. Any
        // exception here, including a null dereference, is swallowed, so enabling still goes on to
        // the listeners and the banner.
        try { TpaFriendCommand friendCmd = new TpaFriendCommand(this); getCommand("tpafriend").setExecutor(friendCmd); getCommand("tpafriend").setTabCompleter(friendCmd); } catch (Exception ignored) {}

        getServer().getPluginManager().registerEvents(new TpaGuiListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        printBanner();
    }

    private void printBanner() {
        String v = getPluginMeta().getVersion();
    	getLogger().info("bTpa v" + v + " enabled.");
        getLogger().info("Made with ❤  by exampledev");
    }

    @Override
    public void onDisable() {
        // These guards cover a disable that happens before onEnable assigned the fields. Request
        // shutdown runs before saveAll, so player data is written last.
        if (updateChecker != null) updateChecker.stop();
    	if (tpaManager != null) {
    		tpaManager.shutdown();
    	}
    	
    	if (playerDataManager != null) {
    		playerDataManager.saveAll();
    	}
    	
    	getLogger().info("bTpa disabled!");
    }

    public TpaManager getTpaManager() {
        return tpaManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    public FriendRequestManager getFriendRequestManager() {
        return friendRequestManager;
    }

    /**
     * Defaults to true when the key is missing.
     */
    public boolean isUnicodeFontEnabled() {
        return getConfig().getBoolean("unicode-font", true);
    }

    /**
     * A null input becomes an empty string. The small-caps conversion runs first, then every '&'
     * becomes the section sign used for legacy color codes. For example, with unicode-font false,
     * "&aHi" returns "§aHi".
     */
    public String formatUi(String raw) {
        String s = raw == null ? "" : raw;
        if (isUnicodeFontEnabled()) {
            s = FontUtil.toSmallCapsSafe(s);
        }
        return s.replace("&", "§");
    }
    
    /**
     * The prefix and message are joined before formatting so both get the same conversion. A
     * missing key yields a visible red "Message not found" text naming the key instead of null.
     * Callers replace placeholders such as {player} on the string after it has been formatted.
     */
    public String getMessage(String key) {
        String prefix = getConfig().getString("messages.prefix", "&8[&6bTpa&8]&r ");
        String message = getConfig().getString("messages." + key, "&cMessage not found: " + key);
        return formatUi(prefix + message);
    }
    
    /**
     * Both gui.enabled and the selector key must be true, and each defaults to true. With
     * gui.enabled false this returns false whatever the selector key says.
     */
    public boolean isSelectorGuiEnabled() {
        boolean global = getConfig().getBoolean("gui.enabled", true);
        return global && getConfig().getBoolean("gui.selector-enabled", true);
    }
    
    public boolean isIncomingGuiEnabled() {
        boolean global = getConfig().getBoolean("gui.enabled", true);
        return global && getConfig().getBoolean("gui.incoming-enabled", true);
    }
    
    public boolean isOutgoingGuiEnabled() {
        boolean global = getConfig().getBoolean("gui.enabled", true);
        return global && getConfig().getBoolean("gui.outgoing-enabled", true);
    }

    /**
     * Auto-open also needs the incoming GUI itself to be enabled, so gui.enabled or
     * gui.incoming-enabled set to false turns it off even when gui.auto-open is true.
     */
    public boolean isIncomingGuiAutoOpenEnabled() {
        return isIncomingGuiEnabled() && getConfig().getBoolean("gui.auto-open", true);
    }
}

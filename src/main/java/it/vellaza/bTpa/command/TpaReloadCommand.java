/*
 * Re-reads the plugin configuration from disk for any sender holding btpa.reload, console
 * included, and then confirms.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /tpareload: config.yml is read again from disk. Players and the console can use it.
 */
public class TpaReloadCommand implements CommandExecutor {
    private final BTpa plugin;

    public TpaReloadCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("btpa.reload")) {
            sender.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        // The confirmation is looked up after the reload, so it already carries the edited message
        // text and prefix.
        plugin.reloadConfig();
        sender.sendMessage(plugin.getMessage("config-reloaded"));
        return true;
    }
}

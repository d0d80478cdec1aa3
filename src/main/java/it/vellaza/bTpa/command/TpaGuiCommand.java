/*
 * Opens the player-selector TpaGui for a player who holds btpa.use and only while the plugin's
 * selector GUI setting is on. Every other case gets a player-only, no-permission or disabled
 * message.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.gui.TpaGui;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaGuiCommand implements CommandExecutor {
    private final BTpa plugin;

    public TpaGuiCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            return true;
        }

        if (!player.hasPermission("btpa.use")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        if (!plugin.isSelectorGuiEnabled()) {
            player.sendMessage(plugin.formatUi("&7TPA selector GUI is currently disabled."));
            return true;
        }

        // A new TpaGui is built on each call, with 0 as its last argument.
        new TpaGui(plugin, player, TpaGui.GuiType.PLAYER_SELECTOR, 0).open();
        return true;
    }
}

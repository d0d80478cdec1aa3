/*
 * Flips the calling player's TPA on/off setting, which TpaHereCommand reads on the target through
 * isTpaEnabled before sending a request, and saves it.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaToggleCommand implements CommandExecutor {
    private final BTpa plugin;

    public TpaToggleCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            return true;
        }

        if (!player.hasPermission("btpa.toggle")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // The new state is read after toggling to choose the message, and the data is saved only
        // after the player has been told.
        data.toggleTpa();

        if (data.isTpaEnabled()) {
            player.sendMessage(plugin.getMessage("tpa-enabled"));
        } else {
            player.sendMessage(plugin.getMessage("tpa-disabled"));
        }

        plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());
        return true;
    }
}

/*
 * Withdraws all of the player's outgoing teleport requests at once.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaCancelCommand implements CommandExecutor {

    private final BTpa plugin;

    public TpaCancelCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("btpa.use")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        // The number of requests removed; zero means nothing was pending.
        int removed = plugin.getTpaManager().removeOutgoingRequests(player.getUniqueId());
        if (removed > 0) {
            // The {player} slot always gets "(multiple)", even when only one request was removed,
            // since the targets are not known here.
            player.sendMessage(plugin.getMessage("request-cancelled").replace("{player}", "(multiple)"));
        } else {
            player.sendMessage(plugin.getMessage("no-outgoing-request"));
        }

        return true;
    }
}

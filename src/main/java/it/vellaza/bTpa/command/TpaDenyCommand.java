/*
 * Denies an incoming teleport request. It picks the request the same way accepting does, counts
 * the denial for the denying player, tells both sides, and removes the request whether or not its
 * sender is still online.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;
import it.vellaza.bTpa.model.TpaRequest;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaDenyCommand implements CommandExecutor {

    private final BTpa plugin;

    public TpaDenyCommand(BTpa plugin) {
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

        // A lookup by name uses this player as target and the named online player as sender. With
        // no name, a request is chosen only when exactly one is pending, so zero or several lead
        // to no-pending-request.
        TpaRequest request = null;
        if (args.length >= 1) {
            Player p = Bukkit.getPlayer(args[0]);
            if (p != null) {
                request = plugin.getTpaManager().getRequest(player.getUniqueId(), p.getUniqueId());
            }
        } else {
            Collection<TpaRequest> requests = plugin.getTpaManager().getRequestsForTarget(player.getUniqueId());
            if (requests.size() == 1) {
                request = requests.iterator().next();
            }
        }
        
        if (request == null) {
            player.sendMessage(plugin.getMessage("no-pending-request"));
            return true;
        }

        // This may be null when the sender has left; the request is still denied rather than
        // dropped without a reply.
        Player requestSender = Bukkit.getPlayer(request.getSenderId());
        
        PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        playerData.incrementTpaDenied();
        
        // "Unknown" replaces the name when the sender cannot be resolved.
        player.sendMessage(plugin.getMessage("request-denied").replace("{player}", requestSender != null ? requestSender.getName() : "Unknown"));
        
        // The sender is notified only when online.
        if (requestSender != null && requestSender.isOnline()) {
            requestSender.sendMessage(plugin.getMessage("request-denied-sender").replace("{player}", player.getName()));
        }

        // Removal comes last and happens every time once a request was found.
        plugin.getTpaManager().removeRequest(player.getUniqueId(), request.getSenderId());
        return true;
    }
}

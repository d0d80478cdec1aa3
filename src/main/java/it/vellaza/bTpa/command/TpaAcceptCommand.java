/*
 * Accepts an incoming teleport request. It works out which request is meant and drops it if its
 * sender went offline. Otherwise it notifies both players, counts the acceptance, removes the
 * request and starts the teleport in the direction the request type sets.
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

public class TpaAcceptCommand implements CommandExecutor {

    private final BTpa plugin;

    public TpaAcceptCommand(BTpa plugin) {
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

        // With a name, the request is looked up with this player as target and the named player as
        // sender; Bukkit.getPlayer resolves only online players, so an offline name finds nothing.
        // Without a name, a request is picked only when exactly one is pending, so zero or two
        // incoming requests both end in no-pending-request.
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

        Player requestSender = Bukkit.getPlayer(request.getSenderId());
        // A request whose sender has left is removed so it cannot be accepted later.
        if (requestSender == null || !requestSender.isOnline()) {
            player.sendMessage(plugin.getMessage("player-offline"));
            plugin.getTpaManager().removeRequest(player.getUniqueId(), request.getSenderId());
            return true;
        }

        player.sendMessage(plugin.getMessage("request-accepted").replace("{player}", requestSender.getName()));
        requestSender.sendMessage(plugin.getMessage("request-accepted-sender").replace("{player}", player.getName()));
        
        PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        playerData.incrementTpaAccepted();

        // The request is removed before the teleport starts, so a second accept cannot start
        // another teleport for it.
        plugin.getTpaManager().removeRequest(player.getUniqueId(), request.getSenderId());

        // TPA moves the requester to the acceptor, and any other type moves the acceptor to the
        // requester. The destination is the location read now, not when the request was made.
        if (request.getType() == TpaRequest.RequestType.TPA) {
            plugin.getTpaManager().startTeleport(requestSender, player.getLocation());
        } else {
            plugin.getTpaManager().startTeleport(player, requestSender.getLocation());
        }

        return true;
    }
}

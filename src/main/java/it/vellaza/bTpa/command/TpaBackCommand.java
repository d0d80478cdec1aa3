/*
 * Sends a player back to their stored previous location, subject to the shared teleport cooldown,
 * and then clears that location.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaBackCommand implements CommandExecutor {

    private final BTpa plugin;

    public TpaBackCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            // This text is hard-coded rather than read through getMessage, so no prefix or config
            // override applies to the console reply.
            sender.sendMessage("§7This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("btpa.back")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        Location lastLocation = plugin.getPlayerDataManager().getLastLocation(player.getUniqueId());
        
        if (lastLocation == null) {
            player.sendMessage(plugin.getMessage("no-last-location"));
            return true;
        }

        // The missing-location check runs first, so a player with nothing to return to gets that
        // message even while on cooldown.
        if (plugin.getTpaManager().hasCooldown(player.getUniqueId())) {
            long remaining = plugin.getTpaManager().getRemainingCooldown(player.getUniqueId());
            player.sendMessage(plugin.getMessage("cooldown").replace("{seconds}", String.valueOf(remaining)));
            return true;
        }

        plugin.getTpaManager().startTeleport(player, lastLocation);
        // This is the same cooldown /tpa checks, so using back also delays the next request.
        plugin.getTpaManager().setCooldown(player.getUniqueId());
        
        // Clearing the stored location makes each saved location usable once.
        plugin.getPlayerDataManager().removeLastLocation(player.getUniqueId());
        
        return true;
    }
}

/*
 * Shows a player's TPA counters, acceptance rate, TPA status and number of blocked players. With
 * no argument a player sees their own stats. With a name, an online player is looked up and
 * btpa.stats.others is needed. A player sender also needs btpa.stats, checked after the target is
 * resolved; the console skips that check but must name a target.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaStatsCommand implements CommandExecutor {
    private final BTpa plugin;

    public TpaStatsCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player target;

        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cUsage: /tpastats <player>");
                return true;
            }
            target = (Player) sender;
        } else {
            if (!sender.hasPermission("btpa.stats.others")) {
                sender.sendMessage(plugin.getMessage("no-permission"));
                return true;
            }
            target = Bukkit.getPlayer(args[0]);
            // getPlayer finds only online players, so stats of offline players cannot be shown
            // here.
            if (target == null) {
                sender.sendMessage(plugin.getMessage("player-not-found"));
                return true;
            }
        }

        if (sender instanceof Player && !sender.hasPermission("btpa.stats")) {
            sender.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());

        sender.sendMessage("§8§m                                   ");
        sender.sendMessage("§6§lTPA Statistics - §e" + target.getName());
        sender.sendMessage("§7");
        sender.sendMessage("§aTPA Sent: §f" + data.getTotalTpaSent());
        sender.sendMessage("§aTPA Received: §f" + data.getTotalTpaReceived());
        sender.sendMessage("§aTPA Accepted: §f" + data.getTotalTpaAccepted());
        sender.sendMessage("§aTPA Denied: §f" + data.getTotalTpaDenied());
        sender.sendMessage("§7");
        
        // Integer percentage, rounded down; for example, 2 accepted of 3 received gives 200 / 3 =
        // 66. With nothing received the rate is 0, which avoids dividing by zero.
        int acceptRate = data.getTotalTpaReceived() > 0 
            ? (data.getTotalTpaAccepted() * 100 / data.getTotalTpaReceived()) 
            : 0;
        sender.sendMessage("§aAcceptance Rate: §f" + acceptRate + "%");
        
        sender.sendMessage("§aTPA Status: " + (data.isTpaEnabled() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§aBlocked Players: §f" + data.getBlockedPlayers().size());
        sender.sendMessage("§8§m                                   ");

        return true;
    }
}

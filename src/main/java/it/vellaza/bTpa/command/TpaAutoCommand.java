/*
 * Flips the player's auto-accept preference, saves it and reports the new state.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TpaAutoCommand implements CommandExecutor {

    private final BTpa plugin;

    public TpaAutoCommand(BTpa plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;
        
        if (!player.hasPermission("btpa.auto")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // Saved right after the toggle, so the setting persists without waiting for the bulk save
        // in onDisable.
        data.toggleAutoAccept();
        plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());

        // The message reflects the state after the toggle; for example, if it was enabled before,
        // the player gets tpauto-disabled.
        if (data.isAutoAcceptEnabled()) {
            player.sendMessage(plugin.getMessage("tpauto-enabled"));
        } else {
            player.sendMessage(plugin.getMessage("tpauto-disabled"));
        }

        return true;
    }
}

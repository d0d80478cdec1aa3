/*
 * Lets a player add another online player to their own block list from chat. The handler checks,
 * in order, the sender type, the permission, the argument, whether the target is present and
 * whether the target is the caller. It then records the target's UUID in the caller's PlayerData
 * and saves it at once. Tab completion suggests online player names for the single argument.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /tpablock <player>: the blocked player's requests to the caller are refused.
 */
public class TpaBlockCommand implements CommandExecutor, TabCompleter {
    private final BTpa plugin;

    public TpaBlockCommand(BTpa plugin) {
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

        if (args.length < 1) {
            player.sendMessage(plugin.getMessage("usage").replace("{usage}", "/tpablock <player>"));
            return true;
        }

        // Only an online player can be blocked: a name that resolves to nobody, or to a player no
        // longer online, stops here with player-not-found.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getMessage("player-not-found"));
            return true;
        }

        // Comparing UUIDs catches any name that resolves to the caller, whatever text was typed.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("cannot-block-self"));
            return true;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // A repeat block is reported rather than written again, so the save below runs only when
        // the list actually changes.
        if (data.isBlocked(target.getUniqueId())) {
            player.sendMessage(plugin.getMessage("already-blocked").replace("{player}", target.getName()));
            return true;
        }

        data.blockPlayer(target.getUniqueId());
        // The change is written at once rather than left for later, so the block is on disk as
        // soon as the command reports success.
        plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());
        player.sendMessage(plugin.getMessage("player-blocked").replace("{player}", target.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        // Any other argument position gets an empty list instead of null, since null would let
        // Bukkit fall back to its default player-name suggestions.
        return new ArrayList<>();
    }
}

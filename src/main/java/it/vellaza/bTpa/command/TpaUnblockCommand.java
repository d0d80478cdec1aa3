/*
 * Removes a UUID from the calling player's block list and saves the change at once. The typed name
 * is resolved through Bukkit's offline-player lookup, so the blocked player need not be online.
 * Tab completion lists the known names of the players on that block list.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /tpaunblock <player>. The name is resolved without the player being online, as in
 * /tpafriend remove, so an offline player can be unblocked.
 */
public class TpaUnblockCommand implements CommandExecutor, TabCompleter {
    private final BTpa plugin;

    public TpaUnblockCommand(BTpa plugin) {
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
            player.sendMessage(plugin.getMessage("usage").replace("{usage}", "/tpaunblock <player>"));
            return true;
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
        // getOfflinePlayer returns an object even for a name the server has never seen, but its
        // name may then be null. In that case the typed text is used in messages, so /tpaunblock
        // Nobody replies with Nobody.
        String name = offline.getName() != null ? offline.getName() : args[0];

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // The check is by UUID, so any name that matches no blocked UUID, including a name never
        // seen, ends here with not-blocked and nothing is saved.
        if (!data.isBlocked(offline.getUniqueId())) {
            player.sendMessage(plugin.getMessage("not-blocked").replace("{player}", name));
            return true;
        }

        data.unblockPlayer(offline.getUniqueId());
        plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());
        player.sendMessage(plugin.getMessage("player-unblocked").replace("{player}", name));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        // The console has no block list, and only the first argument is completed. Both cases get
        // an empty list, so no default suggestions appear.
        if (!(sender instanceof Player player) || args.length != 1) return completions;

        // Offers the blocked players whose name is known.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        for (UUID id : data.getBlockedPlayers()) {
            // A UUID whose name the server does not know cannot be typed back, so it is left out
            // rather than offered as null.
            String name = Bukkit.getOfflinePlayer(id).getName();
            if (name != null) completions.add(name);
        }
        // The prefix match ignores case: typing "ab" still offers a blocked player named "Abc".
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
    }
}

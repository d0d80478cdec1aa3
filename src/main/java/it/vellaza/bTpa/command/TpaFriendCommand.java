/*
 * Handles /tpafriend, which lets a player send, accept or deny friend requests and manage a list
 * of trusted players. onCommand picks a branch from the first argument. The req branch stores a
 * pending request in FriendRequestManager and sends the target clickable buttons that run the
 * accept or deny branch with the sender's name. Accepting adds each player to the other's trusted
 * set through PlayerDataManager, saves both and drops the request. The remove and list branches
 * work only on the caller's own data, and onTabComplete offers the subcommands and then names
 * suited to req or remove.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.manager.FriendRequestManager;
import it.vellaza.bTpa.model.FriendRequest;
import it.vellaza.bTpa.model.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TpaFriendCommand implements CommandExecutor, TabCompleter {
    private final BTpa plugin;
    /**
     * Taken once from the plugin in the constructor, so the plugin must already have created its
     * FriendRequestManager when this command is built.
     */
    private final FriendRequestManager friendRequestManager;

    public TpaFriendCommand(BTpa plugin) {
        this.plugin = plugin;
        this.friendRequestManager = plugin.getFriendRequestManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are turned away here, since every branch below
        // needs the caller's UUID and player data.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessage("player-only"));
            return true;
        }

        if (!player.hasPermission("btpa.use")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        // With no subcommand the help lines are shown; they list req, remove, accept, deny and
        // list, but not the request and rm aliases handled below.
        if (args.length == 0) {
            player.sendMessage(plugin.formatUi(" &b/tpafriend req <player> &8- &7Send a friend request"));
            player.sendMessage(plugin.formatUi(" &b/tpafriend remove <player> &8- &7Remove a trusted player"));
            player.sendMessage(plugin.formatUi(" &b/tpafriend accept &8- &7Accept an incoming friend request"));
            player.sendMessage(plugin.formatUi(" &b/tpafriend deny &8- &7Deny an incoming friend request"));
            player.sendMessage(plugin.formatUi(" &b/tpafriend list &8- &7List trusted players"));
            return true;
        }

        // Lower-cased so that REQ, Req and req all match; the player-name arguments keep their
        // case and are resolved by Bukkit.
        String sub = args[0].toLowerCase();

        if (sub.equals("req") || sub.equals("request")) {
            if (args.length < 2) {
                player.sendMessage(plugin.getMessage("usage").replace("{usage}", "/tpafriend req <player>"));
                return true;
            }

            // Only an online player can receive a request, so an offline or unknown name ends
            // here.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getMessage("player-not-found"));
                return true;
            }

            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("cannot-self-request"));
                return true;
            }

            // The request is stored before any message goes out, so the target can click Accept at
            // once and find it.
            friendRequestManager.sendRequest(player, target);
            player.sendMessage(plugin.getMessage("friend-request-sent").replace("{player}", target.getName()));

            // Send clickable messages to target
            String senderName = player.getName();
            // The buttons run /tpafriend accept <sender> and /tpafriend deny <sender>, so a click
            // always takes the named-sender path in the accept and deny branches, not the
            // single-request fallback.
            Component message = Component.text(plugin.getMessage("friend-request-received").replace("{player}", senderName))
                    .append(Component.text("\n"))
                    .append(Component.text(plugin.formatUi("&a[Accept]"))
                            .clickEvent(ClickEvent.runCommand("/tpafriend accept " + senderName))
                            .hoverEvent(HoverEvent.showText(Component.text(plugin.formatUi("&aClick to accept")))))
                    .append(Component.text(" "))
                    .append(Component.text(plugin.formatUi("&c[Deny]"))
                            .clickEvent(ClickEvent.runCommand("/tpafriend deny " + senderName))
                            .hoverEvent(HoverEvent.showText(Component.text(plugin.formatUi("&cClick to deny")))));
            target.sendMessage(message);

            return true;
        }

        if (sub.equals("accept")) {
            // The request is found either by the named sender or, with no name, by the only
            // pending sender. A named sender who is offline, or zero or several pending senders,
            // leave req null.
            FriendRequest req = null;
            if (args.length >= 2) {
                Player senderP = Bukkit.getPlayer(args[1]);
                if (senderP != null) {
                    req = friendRequestManager.getRequest(player.getUniqueId(), senderP.getUniqueId());
                }
            } else {
                Set<UUID> senders = friendRequestManager.getSendersForTarget(player.getUniqueId());
                // For example, with two pending senders the size is 2, nothing is picked, and the
                // player gets no-pending-request until they name one.
                if (senders.size() == 1) {
                    req = friendRequestManager.getRequest(player.getUniqueId(), senders.iterator().next());
                }
            }

            if (req == null) {
                player.sendMessage(plugin.getMessage("no-pending-request"));
                return true;
            }

            // The sender is looked up again by the stored UUID, because the bare-accept path never
            // resolved a Player.
            Player senderP = Bukkit.getPlayer(req.getSenderId());
            if (senderP == null || !senderP.isOnline()) {
                player.sendMessage(plugin.getMessage("player-offline"));
                // The request is discarded when the sender has left, so it cannot be accepted
                // later.
                friendRequestManager.removeRequest(player.getUniqueId(), req.getSenderId());
                return true;
            }

            // Mutual add
            PlayerData playerData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
            PlayerData senderData = plugin.getPlayerDataManager().getPlayerData(senderP.getUniqueId());

            // Both sides are updated and both are saved, so each player ends up trusting the
            // other.
            playerData.addTrusted(senderP.getUniqueId());
            senderData.addTrusted(player.getUniqueId());

            plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());
            plugin.getPlayerDataManager().savePlayerData(senderP.getUniqueId());

            player.sendMessage(plugin.getMessage("friend-request-accepted-target").replace("{player}", senderP.getName()));
            senderP.sendMessage(plugin.getMessage("friend-request-accepted-sender").replace("{player}", player.getName()));

            // The request is removed last, after trust is saved and both players have been told.
            friendRequestManager.removeRequest(player.getUniqueId(), senderP.getUniqueId());
            return true;
        }

        if (sub.equals("deny")) {
            FriendRequest req = null;
            if (args.length >= 2) {
                Player senderP = Bukkit.getPlayer(args[1]);
                if (senderP != null) {
                    req = friendRequestManager.getRequest(player.getUniqueId(), senderP.getUniqueId());
                }
            } else {
                Set<UUID> senders = friendRequestManager.getSendersForTarget(player.getUniqueId());
                if (senders.size() == 1) {
                    req = friendRequestManager.getRequest(player.getUniqueId(), senders.iterator().next());
                }
            }

            if (req == null) {
                player.sendMessage(plugin.getMessage("no-pending-request"));
                return true;
            }

            // The denier is told in every case, but the sender is messaged only if online.
            Player senderP = Bukkit.getPlayer(req.getSenderId());
            if (senderP != null && senderP.isOnline()) {
                senderP.sendMessage(plugin.getMessage("friend-request-denied-sender").replace("{player}", player.getName()));
            }

            // The name falls back to Unknown only when Bukkit returns no player. The request is
            // removed either way.
            player.sendMessage(plugin.getMessage("friend-request-denied-target").replace("{player}", senderP != null ? senderP.getName() : "Unknown"));
            friendRequestManager.removeRequest(player.getUniqueId(), req.getSenderId());
            return true;
        }

        if (sub.equals("remove") || sub.equals("rm")) {
            if (args.length < 2) {
                player.sendMessage(plugin.getMessage("usage").replace("{usage}", "/tpafriend remove <player>"));
                return true;
            }

            String targetName = args[1];
            // The lookup is by name, so a trusted player who is offline can still be removed; the
            // UUID from this lookup is what is checked against the trusted set.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
            UUID targetId = offline.getUniqueId();

            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
            if (!data.isTrusted(targetId)) {
                player.sendMessage(plugin.getMessage("tpafriend-not-trusted")
                        .replace("{player}", (offline.getName() != null ? offline.getName() : targetName)));
                return true;
            }

            // Only the caller's own trust entry is removed; the other player's entry for the
            // caller is left as it is.
            data.removeTrusted(targetId);
            plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());

            player.sendMessage(plugin.getMessage("tpafriend-removed")
                    .replace("{player}", (offline.getName() != null ? offline.getName() : targetName)));
            return true;
        }

        if (sub.equals("list")) {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
            List<String> names = new ArrayList<>();
            for (UUID id : data.getTrustedFriends()) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(id);
                String name = op.getName();
                // A trusted UUID whose name Bukkit does not know is listed as its UUID string
                // instead of being skipped.
                if (name == null) name = id.toString();
                names.add(name);
            }

            if (names.isEmpty()) {
                player.sendMessage(plugin.getMessage("tpafriend-list-empty"));
            } else {
                player.sendMessage(plugin.formatUi(" &bTrusted players: &7" + String.join(", ", names)));
            }
            return true;
        }

        // Any other first argument gets a generic usage message. Every branch returns true, so
        // Bukkit never prints its own usage text.
        player.sendMessage(plugin.getMessage("usage").replace("{usage}", "/tpafriend"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Non-players get an empty list.
        if (!(sender instanceof Player)) return completions;

        if (args.length == 1) {
            completions.add("req");
            completions.add("remove");
            completions.add("accept");
            completions.add("deny");
            completions.add("list");
            // Prefix match on the lower-cased input; for example, re gives req and remove.
            return completions.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Only the literal req and remove get name suggestions; the request and rm aliases get
        // none.
        if (args.length == 2 && (args[0].equalsIgnoreCase("req") || args[0].equalsIgnoreCase("remove"))) {
            if (args[0].equalsIgnoreCase("req")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
            } else { // remove from trusted list
                // For remove, suggestions come from the caller's trusted set and skip UUIDs with
                // no known name, whereas list shows those as UUIDs.
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(((Player) sender).getUniqueId());
                for (UUID id : data.getTrustedFriends()) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(id);
                    String name = op.getName();
                    if (name != null) completions.add(name);
                }
            }
            // Case-insensitive prefix match on the second argument.
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }

        return completions;
    }
}

/*
 * Implements /tpa. With no arguments it opens the player-selector GUI or prints usage, with "help"
 * it prints the command list, and with a name it runs a chain of checks before creating a TPA
 * request. After the request is created, it updates the sender's sent counter, the target's
 * received counter and the sender's cooldown. If the target auto-accepts, the request is removed
 * at once; otherwise the target gets a clickable Accept/Deny chat message and, if configured, the
 * incoming-request GUI a few ticks later. It also tab-completes online player names.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.gui.TpaGui;
import it.vellaza.bTpa.gui.TpaOutgoingGui;
import it.vellaza.bTpa.gui.TpaRequestGui;
import it.vellaza.bTpa.model.PlayerData;
import it.vellaza.bTpa.model.TpaRequest;
import it.vellaza.bTpa.util.FontUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TpaCommand implements CommandExecutor, TabCompleter {

    private final BTpa plugin;

    public TpaCommand(BTpa plugin) {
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
        
        // This is checked before the empty-arguments case, and help shows only when "help" is the
        // single argument, in any letter case.
        if (args.length == 1 && args[0].equalsIgnoreCase("help")) {
            sendHelpMessage(player);
            return true;
        }
        
        if (args.length == 0) {
            if (plugin.isSelectorGuiEnabled()) {
                new TpaGui(plugin, player, TpaGui.GuiType.PLAYER_SELECTOR, 0).open();
            } else {
                player.sendMessage(plugin.formatUi("&7Usage: &b/tpa <player>"));
            }
            return true;
        }

        // The cooldown is checked before the target is resolved, so a player on cooldown gets the
        // cooldown message even for a bad name. The remaining value is printed as {seconds}.
        if (plugin.getTpaManager().hasCooldown(player.getUniqueId())) {
            long remaining = plugin.getTpaManager().getRemainingCooldown(player.getUniqueId());
            player.sendMessage(plugin.getMessage("cooldown").replace("{seconds}", String.valueOf(remaining)));
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        // Bukkit.getPlayer returns null for players who are not online; the isOnline check is kept
        // alongside that.
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getMessage("player-not-found"));
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("cannot-self-request"));
            return true;
        }

        // The checks run in order: the target accepts requests, the target has not blocked the
        // sender, no identical request is pending, and the sender has no other outgoing request.
        // The first that fails ends the command, and the last one limits each player to one
        // outgoing request at a time.
        PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        if (!targetData.isTpaEnabled()) {
            player.sendMessage(plugin.getMessage("player-tpa-disabled").replace("{player}", target.getName()));
            return true;
        }
        
        if (targetData.isBlocked(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("player-blocked-you").replace("{player}", target.getName()));
            return true;
        }

        if (plugin.getTpaManager().hasSentRequest(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage(plugin.getMessage("already-pending"));
            return true;
        }

        if (plugin.getTpaManager().hasOutgoingRequest(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("outgoing-request-active"));
            return true;
        }

        // With the outgoing GUI on, this command stops after opening it, so no request, counter or
        // cooldown is set on this path.
        if (plugin.isOutgoingGuiEnabled()) {
            new TpaOutgoingGui(plugin, player, target, TpaRequest.RequestType.TPA).open();
            return true;
        }

        // The request is registered before the counters, the cooldown and the auto-accept check.
        plugin.getTpaManager().sendRequest(player, target, TpaRequest.RequestType.TPA);
        PlayerData senderData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        senderData.incrementTpaSent();
        targetData.incrementTpaReceived();
        plugin.getTpaManager().setCooldown(player.getUniqueId());
        player.sendMessage(plugin.getMessage("request-sent").replace("{player}", target.getName()));

        // When auto-accept handles the request, it is removed (keyed target first, sender second),
        // and the chat prompt and GUI are skipped.
        if (plugin.getTpaManager().processAutoAccept(player, target, TpaRequest.RequestType.TPA)) {
            plugin.getTpaManager().removeRequest(target.getUniqueId(), player.getUniqueId());
            return true;
        }
        
        String senderName = player.getName();
        // The buttons run /tpaccept and /tpdeny with the sender's name, so a click uses the lookup
        // by name and works even when the target has several pending requests.
        Component message = Component.text(plugin.getMessage("request-received").replace("{player}", senderName))
                .append(Component.text("\n"))
                .append(
                    Component.text(plugin.formatUi("&a[Accept]"))
                        .clickEvent(ClickEvent.runCommand("/tpaccept " + senderName))
                        .hoverEvent(HoverEvent.showText(Component.text(plugin.formatUi("&aClick to accept"))))
                )
                .append(Component.text(" "))
                .append(
                    Component.text(plugin.formatUi("&c[Deny]"))
                        .clickEvent(ClickEvent.runCommand("/tpdeny " + senderName))
                        .hoverEvent(HoverEvent.showText(Component.text(plugin.formatUi("&cClick to deny"))))
                );
        
        target.sendMessage(message);

        if (plugin.isIncomingGuiAutoOpenEnabled()) {
            // At the standard 20 ticks per second, 5 ticks is about a quarter second. The target
            // may log out in between, hence the online check inside the task.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (target.isOnline()) {
                    new TpaRequestGui(plugin, target).open();
                }
            }, 5L);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed. "help" is always offered without prefix filtering,
        // followed by online names whose lowercase form starts with the typed text; for example,
        // "st" gives ["help", "Steve"]. Other positions get an empty list.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("help");

            Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .forEach(completions::add);
            return completions;
        }
        return new ArrayList<>();
    }

    private void sendHelpMessage(Player player) {
        String v = plugin.getPluginMeta().getVersion();
        // The title is converted to small caps on its own, only when the unicode font is on, and
        // each line then goes through formatUi.
        String title = plugin.isUnicodeFontEnabled() ? FontUtil.toSmallCapsSafe("bTpa") : "bTpa";

        player.sendMessage(plugin.formatUi("&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
        player.sendMessage(plugin.formatUi(" &b" + title + " &8" + v + "  &7- Teleport Plugin"));
        player.sendMessage(plugin.formatUi(" &7Made with &c❤ &7by &bexampledev"));
        player.sendMessage(plugin.formatUi("&8&m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));

        player.sendMessage(plugin.formatUi(" &b/tpa &7[player] &8- &7Teleport to a player (opens GUI if enabled)"));
        player.sendMessage(plugin.formatUi(" &b/tpahere &7[player] &8- &7Request player to you"));
        player.sendMessage(plugin.formatUi(" &b/tpaccept &8- &7Accept incoming request (or click in chat)"));
        player.sendMessage(plugin.formatUi(" &b/tpdeny &8- &7Deny incoming request (or click in chat)"));
        player.sendMessage(plugin.formatUi(" &b/tpacancel &8- &7Cancel your outgoing request"));
        player.sendMessage(plugin.formatUi(" &b/tpagui &8- &7Open player selector GUI"));
        player.sendMessage(plugin.formatUi(" &b/tpatoggle &8- &7Toggle TPA on/off for yourself"));
        player.sendMessage(plugin.formatUi(" &b/tpauto &8- &7Toggle automatic TPA accept for all players"));
        player.sendMessage(plugin.formatUi(" &b/tpafriend req <player> &8- &7Send a friend request (target gets clickable Accept/Deny)"));
        player.sendMessage(plugin.formatUi(" &b/tpafriend accept &8- &7Accept an incoming friend request (or click in chat)"));
        player.sendMessage(plugin.formatUi(" &b/tpafriend deny &8- &7Deny an incoming friend request (or click in chat)"));
        player.sendMessage(plugin.formatUi(" &b/tpafriend remove <player> &8- &7Remove a trusted player"));
        player.sendMessage(plugin.formatUi(" &b/tpafriend list &8- &7List trusted players"));
        player.sendMessage(plugin.formatUi(" &b/tpablock &7<player> &8- &7Block a player"));
        player.sendMessage(plugin.formatUi(" &b/tpaunblock &7<player> &8- &7Unblock a player"));

        // The reload line is shown only to players holding btpa.reload.
        if (player.hasPermission("btpa.reload")) {
            player.sendMessage(plugin.formatUi(" &b/tpareload &8- &7Reload configuration"));
        }
    }


}

/*
 * Handles /tpahere, which asks another player to teleport to the sender. With no argument it opens
 * the TPAHERE selector GUI or prints usage. Otherwise it runs its checks in order: cooldown,
 * target online, not self, target accepts TPA, sender not blocked, no duplicate and no other
 * outgoing request; each failure sends a message and stops. When the outgoing GUI is enabled the
 * request is left to TpaOutgoingGui. Otherwise TpaManager records it, stats and cooldown are
 * updated, auto-accept is tried, and the target gets clickable buttons and possibly the incoming
 * GUI.
 */
package it.vellaza.bTpa.command;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.gui.TpaGui;
import it.vellaza.bTpa.gui.TpaOutgoingGui;
import it.vellaza.bTpa.gui.TpaRequestGui;
import it.vellaza.bTpa.model.PlayerData;
import it.vellaza.bTpa.model.TpaRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TpaHereCommand implements CommandExecutor, TabCompleter {
    private final BTpa plugin;

    public TpaHereCommand(BTpa plugin) {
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

        if (args.length == 0) {
            if (plugin.isSelectorGuiEnabled()) {
                new TpaGui(plugin, player, TpaGui.GuiType.TPAHERE_SELECTOR, 0).open();
            } else {
                player.sendMessage(plugin.formatUi("&7Usage: &b/tpahere <player>"));
            }
            return true;
        }

        // Check cooldown
        if (plugin.getTpaManager().hasCooldown(player.getUniqueId())) {
            long remaining = plugin.getTpaManager().getRemainingCooldown(player.getUniqueId());
            player.sendMessage(plugin.getMessage("cooldown")
                .replace("{seconds}", String.valueOf(remaining)));
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getMessage("player-not-found"));
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("cannot-self-request"));
            return true;
        }

        PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        if (!targetData.isTpaEnabled()) {
            player.sendMessage(plugin.getMessage("player-tpa-disabled")
                .replace("{player}", target.getName()));
            return true;
        }

        // isBlocked is read from the target's data, so this catches the target having blocked the
        // sender, not the other way round.
        if (targetData.isBlocked(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("player-blocked-you")
                .replace("{player}", target.getName()));
            return true;
        }

        // hasSentRequest catches a repeat to the same target; hasOutgoingRequest then refuses a
        // request to anyone else while one is still pending.
        if (plugin.getTpaManager().hasSentRequest(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage(plugin.getMessage("already-pending"));
            return true;
        }

        if (plugin.getTpaManager().hasOutgoingRequest(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("outgoing-request-active"));
            return true;
        }

        // GUI flow
        if (plugin.isOutgoingGuiEnabled()) {
            // Returns before sendRequest, so on this path this method sets no request, counter or
            // cooldown.
            new TpaOutgoingGui(plugin, player, target, TpaRequest.RequestType.TPAHERE).open();
            return true;
        }

        // Send request
        plugin.getTpaManager().sendRequest(player, target, TpaRequest.RequestType.TPAHERE);
        
        // Counters and cooldown are set only after the request is stored, so failing any check
        // above costs the sender nothing.
        PlayerData senderData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        senderData.incrementTpaSent();
        targetData.incrementTpaReceived();
        plugin.getTpaManager().setCooldown(player.getUniqueId());

        player.sendMessage(plugin.getMessage("teleport-here-request-sent")
            .replace("{player}", target.getName()));

        // When auto-accept handles the request, the stored request is removed (keyed target first,
        // then sender) and the target gets no buttons.
        if (plugin.getTpaManager().processAutoAccept(player, target, TpaRequest.RequestType.TPAHERE)) {
            plugin.getTpaManager().removeRequest(target.getUniqueId(), player.getUniqueId());
            return true;
        }

        String senderName = player.getName();
        Component message = Component.text(plugin.getMessage("teleport-here-request-received").replace("{player}", senderName))
                .append(Component.text("\n"))
                .append(Component.text(plugin.formatUi("&a[Accept]"))
                        .clickEvent(ClickEvent.runCommand("/tpaccept " + senderName))
                        .hoverEvent(HoverEvent.showText(Component.text(plugin.formatUi("&aClick to accept")))))
                .append(Component.text(" "))
                .append(Component.text(plugin.formatUi("&c[Deny]"))
                        .clickEvent(ClickEvent.runCommand("/tpdeny " + senderName))
                        .hoverEvent(HoverEvent.showText(Component.text(plugin.formatUi("&cClick to deny")))));
        target.sendMessage(message);

        if (plugin.isIncomingGuiAutoOpenEnabled()) {
            // Delayed 5 ticks, a quarter second at the normal 20 ticks per second. The target is
            // checked again because they may log out in between.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (target.isOnline()) new TpaRequestGui(plugin, target).open();
            }, 5L);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggests online player names for the first argument only, matched by case-insensitive
        // prefix; the sender's own name is included.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}

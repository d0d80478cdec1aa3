/*
 * Guards three plugin inventory GUIs, which it recognises by the holder of the view's top
 * inventory, and turns clicks in them into teleport-request actions. Any click by a player while
 * such a GUI is open is cancelled. A drag is cancelled when it touches a top slot, and
 * creative-mode actions are cancelled outright. Clicks on real items in the top inventory are
 * routed by holder type to a player-selector handler, an outgoing-confirmation handler or an
 * incoming-request handler. Sending a request runs the same checks on both paths, then sets the
 * cooldown, bumps statistics and tries auto-accept before notifying the target. Accept and deny
 * both remove the request from the manager.
 */
package it.vellaza.bTpa.listener;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.gui.TpaGui;
import it.vellaza.bTpa.gui.TpaOutgoingGui;
import it.vellaza.bTpa.gui.TpaRequestGui;
import it.vellaza.bTpa.model.PlayerData;
import it.vellaza.bTpa.model.TpaRequest;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class TpaGuiListener implements Listener {

    private final BTpa plugin;

    public TpaGuiListener(BTpa plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory topInventory = event.getView().getTopInventory();
        InventoryHolder topHolder = topInventory.getHolder();

        // Only the holder type decides whether this listener acts; any other top inventory passes
        // through untouched.
        boolean isPluginGui = topHolder instanceof TpaGui || topHolder instanceof TpaRequestGui || topHolder instanceof TpaOutgoingGui;

        if (!isPluginGui) return;

        // Cancelling before the slot checks also blocks clicks in the player's own inventory
        // below, such as shift-clicking an item up into the GUI.
        event.setCancelled(true);

        // A click outside the window has no clicked inventory, so there is nothing to handle.
        if (event.getClickedInventory() == null) return;
        // Raw slots below the top size are the GUI's own slots. For a 54-slot GUI, raw slot 54 is
        // the first slot of the player's inventory and is ignored. Inside the top inventory the
        // slot passed on below equals the raw slot.
        if (event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;

        ItemStack clicked = event.getCurrentItem();
        // Empty slots carry no action.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        if (topHolder instanceof TpaGui gui) {
            handleSelectorClick(player, gui, event.getSlot(), clicked, event.isLeftClick(), event.isRightClick());
        } else if (topHolder instanceof TpaRequestGui requestGui) {
            handleRequestClick(player, requestGui, clicked, event.getSlot());
        } else if (topHolder instanceof TpaOutgoingGui outgoingGui) {
            handleOutgoingClick(player, outgoingGui, clicked, event.getSlot());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder topHolder = event.getView().getTopInventory().getHolder();
        boolean isPluginGui = topHolder instanceof TpaGui || topHolder instanceof TpaRequestGui || topHolder instanceof TpaOutgoingGui;
        if (!isPluginGui) return;

        int topSize = event.getView().getTopInventory().getSize();
        // One top slot among the dragged slots cancels the whole drag; a drag that stays in the
        // player's own inventory goes through.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryCreative(InventoryCreativeEvent event) {
        InventoryHolder topHolder = event.getView().getTopInventory().getHolder();
        boolean isPluginGui = topHolder instanceof TpaGui || topHolder instanceof TpaRequestGui || topHolder instanceof TpaOutgoingGui;
        if (isPluginGui) {
            event.setCancelled(true);
        }
    }

    /**
     * Acts on the item's material together with its fixed slot. A barrier closes the GUI. Arrows
     * at 45 and 53 reopen the same mode one page back or forward. The ender pearl at 47 switches
     * between the player and tpahere selectors. Heads in slots 0 to 44 start a request. A compass
     * or filler pane does nothing.
     */
    private void handleSelectorClick(Player player, TpaGui gui, int slot, ItemStack clicked, boolean left, boolean right) {
        if (clicked.getType() == Material.BARRIER && slot == 51) {
            player.closeInventory();
            return;
        }

        if (clicked.getType() == Material.BARRIER) {
            player.closeInventory();
            return;
        }

        if (clicked.getType() == Material.ARROW && slot == 45) {
            player.closeInventory();
            // From page 2 this reopens the same selector at page 1; the slot-53 arrow opens page 3
            // instead.
            new TpaGui(plugin, player, gui.getGuiType(), gui.getPage() - 1).open();
            return;
        }

        if (clicked.getType() == Material.ARROW && slot == 53) {
            player.closeInventory();
            new TpaGui(plugin, player, gui.getGuiType(), gui.getPage() + 1).open();
            return;
        }

        if (clicked.getType() == Material.ENDER_PEARL && slot == 47) {
            player.closeInventory();
            // The mode swap always restarts at page 0, since the other mode's page count can
            // differ.
            TpaGui.GuiType next = (gui.getGuiType() == TpaGui.GuiType.PLAYER_SELECTOR)
                    ? TpaGui.GuiType.TPAHERE_SELECTOR : TpaGui.GuiType.PLAYER_SELECTOR;
            new TpaGui(plugin, player, next, 0).open();
            return;
        }

        if (clicked.getType() == Material.COMPASS) return;
        if (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) return;

        if (clicked.getType() == Material.PLAYER_HEAD && slot < 45) {
            // The target comes from the head's owning player; a head with no owner does nothing.
            if (!(clicked.getItemMeta() instanceof SkullMeta sm)) return;
            if (sm.getOwningPlayer() == null) return;

            Player target = Bukkit.getPlayer(sm.getOwningPlayer().getUniqueId());

            // The target may have logged off between the GUI opening and this click.
            if (target == null || !target.isOnline()) {
                player.closeInventory();
                player.sendMessage(plugin.getMessage("player-not-found"));
                return;
            }

            player.closeInventory();

            // The checks run in this order: sender cooldown, the target's tpa toggle, the target's
            // block list, the sender's single outgoing request, then a duplicate request to this
            // target. The first check that fails sends its message and stops before any state
            // changes.
            if (plugin.getTpaManager().hasCooldown(player.getUniqueId())) {
                long rem = plugin.getTpaManager().getRemainingCooldown(player.getUniqueId());
                player.sendMessage(plugin.getMessage("cooldown").replace("{seconds}", String.valueOf(rem)));
                return;
            }

            PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());

            if (!targetData.isTpaEnabled()) {
                player.sendMessage(plugin.getMessage("player-tpa-disabled").replace("{player}", target.getName()));
                return;
            }

            if (targetData.isBlocked(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("player-blocked-you").replace("{player}", target.getName()));
                return;
            }

            if (plugin.getTpaManager().hasOutgoingRequest(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("outgoing-request-active"));
                return;
            }

            if (plugin.getTpaManager().hasSentRequest(player.getUniqueId(), target.getUniqueId())) {
                player.sendMessage(plugin.getMessage("already-pending"));
                return;
            }

            // The selector mode decides the request type. The tpahere selector asks the target to
            // come to the sender.
            TpaRequest.RequestType reqType = (gui.getGuiType() == TpaGui.GuiType.TPAHERE_SELECTOR)
                    ? TpaRequest.RequestType.TPAHERE : TpaRequest.RequestType.TPA;

            // With the confirmation GUI on, nothing is sent yet. The green button later repeats
            // every check in handleOutgoingClick, because state can change while that GUI is open.
            if (plugin.isOutgoingGuiEnabled()) {
                new TpaOutgoingGui(plugin, player, target, reqType).open();
            } else {
                // Cooldown and both counters are updated before auto-accept is tried, so an
                // auto-accepted request still counts as sent and received and still starts the
                // cooldown.
                plugin.getTpaManager().sendRequest(player, target, reqType);
                plugin.getTpaManager().setCooldown(player.getUniqueId());

                PlayerData senderData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
                senderData.incrementTpaSent();
                targetData.incrementTpaReceived();

                if (reqType == TpaRequest.RequestType.TPA) {
                    player.sendMessage(plugin.getMessage("request-sent").replace("{player}", target.getName()));
                } else {
                    player.sendMessage(plugin.getMessage("teleport-here-request-sent").replace("{player}", target.getName()));
                }

                // When auto-accept reports true, the request is removed here and the target gets
                // no clickable notification.
                if (plugin.getTpaManager().processAutoAccept(player, target, reqType)) {
                    plugin.getTpaManager().removeRequest(target.getUniqueId(), player.getUniqueId());
                    return;
                }

                sendRequestNotification(player, target, reqType);
            }
        }
    }

    /**
     * Green concrete at slot 10 confirms and red concrete at slot 16 cancels without sending. The
     * target is looked up again by the stored UUID, since they may have left since the GUI opened.
     */
    private void handleOutgoingClick(Player player, TpaOutgoingGui gui, ItemStack clicked, int slot) {
        if (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) return;

        if (clicked.getType() == Material.GREEN_CONCRETE && slot == 10) {
            player.closeInventory();

            Player target = Bukkit.getPlayer(gui.getTargetId());
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getMessage("player-not-found"));
                return;
            }

            // These checks match the selector path, so a request confirmed here obeys the same
            // cooldown, toggle, block and single-outgoing rules.
            if (plugin.getTpaManager().hasCooldown(player.getUniqueId())) {
                long rem = plugin.getTpaManager().getRemainingCooldown(player.getUniqueId());
                player.sendMessage(plugin.getMessage("cooldown").replace("{seconds}", String.valueOf(rem)));
                return;
            }

            PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());

            if (!targetData.isTpaEnabled()) {
                player.sendMessage(plugin.getMessage("player-tpa-disabled").replace("{player}", target.getName()));
                return;
            }

            if (targetData.isBlocked(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("player-blocked-you").replace("{player}", target.getName()));
                return;
            }

            if (plugin.getTpaManager().hasOutgoingRequest(player.getUniqueId())) {
                player.sendMessage(plugin.getMessage("outgoing-request-active"));
                return;
            }

            if (plugin.getTpaManager().hasSentRequest(player.getUniqueId(), target.getUniqueId())) {
                player.sendMessage(plugin.getMessage("already-pending"));
                return;
            }

            // The type comes from the GUI, fixed when the player clicked the head in the selector.
            TpaRequest.RequestType reqType = gui.getRequestType();
            plugin.getTpaManager().sendRequest(player, target, reqType);
            plugin.getTpaManager().setCooldown(player.getUniqueId());

            PlayerData senderData = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
            senderData.incrementTpaSent();
            targetData.incrementTpaReceived();

            if (reqType == TpaRequest.RequestType.TPA) {
                player.sendMessage(plugin.getMessage("request-sent").replace("{player}", target.getName()));
            } else {
                player.sendMessage(plugin.getMessage("teleport-here-request-sent").replace("{player}", target.getName()));
            }

            if (plugin.getTpaManager().processAutoAccept(player, target, reqType)) {
                plugin.getTpaManager().removeRequest(target.getUniqueId(), player.getUniqueId());
                return;
            }

            sendRequestNotification(player, target, reqType);
            return;
        }

        if (clicked.getType() == Material.RED_CONCRETE && slot == 16) {
            player.closeInventory();
            player.sendMessage(plugin.formatUi("&7Request cancelled."));
            return;
        }
    }

    /**
     * Green at slot 10 and the head at slot 12 both accept, and red at slot 16 denies. Each button
     * closes the GUI first and reports no pending request when the shown one has gone.
     */
    private void handleRequestClick(Player player, TpaRequestGui gui, ItemStack clicked, int slot) {
        // This acts on the request the GUI shows, not on a later one the player has not seen. It
        // is null when nothing was shown or the request shown is no longer pending.
        TpaRequest shown = gui.getRequest();
        // Because == compares against the object stored under this receiver and sender, a newer
        // request from the same sender counts as not shown, even if its fields are equal.
        TpaRequest request = shown != null && plugin.getTpaManager().getRequest(player.getUniqueId(), shown.getSenderId()) == shown ? shown : null;

        if (clicked.getType() == Material.BLACK_STAINED_GLASS_PANE) {
            return;
        }

        if (clicked.getType() == Material.GREEN_CONCRETE && slot == 10) {
            player.closeInventory();

            if (request != null) {
                acceptRequest(player, request);
            } else {
                player.sendMessage(plugin.getMessage("no-pending-request"));
            }
            return;
        }

        if (clicked.getType() == Material.RED_CONCRETE && slot == 16) {
            player.closeInventory();

            if (request != null) {
                denyRequest(player, request);
            } else {
                player.sendMessage(plugin.getMessage("no-pending-request"));
            }
            return;
        }

        if (clicked.getType() == Material.PLAYER_HEAD && slot == 12) {
            player.closeInventory();

            if (request == null) {
                player.sendMessage(plugin.getMessage("no-pending-request"));
                return;
            }

            acceptRequest(player, request);
        }
    }

    /**
     * The target receives the localized text, a newline, then clickable Accept and Deny parts.
     * These run /tpaccept and /tpdeny with the sender's name as it was when the request was sent.
     * The incoming GUI can then open automatically.
     */
    private void sendRequestNotification(Player sender, Player target, TpaRequest.RequestType type) {
        String msgKey = (type == TpaRequest.RequestType.TPA)
                ? "request-received" : "teleport-here-request-received";
        String msg = plugin.getMessage(msgKey).replace("{player}", sender.getName());

        String senderName = sender.getName();

        Component message = Component.text(msg)
                .append(Component.text("\n"))
                .append(Component.text(plugin.formatUi("&a[Accept]"))
                        .clickEvent(ClickEvent.runCommand("/tpaccept " + senderName))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(plugin.formatUi("&aClick to accept")))))
                .append(Component.text(" "))
                .append(Component.text(plugin.formatUi("&c[Deny]"))
                        .clickEvent(ClickEvent.runCommand("/tpdeny " + senderName))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(plugin.formatUi("&cClick to deny")))));

        target.sendMessage(message);

        if (plugin.isIncomingGuiAutoOpenEnabled()) {
            // The open runs as a separate task 5 ticks later, and the online check is needed
            // because the target may quit in that gap.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (target.isOnline()) {
                    new TpaRequestGui(plugin, target).open();
                }
            }, 5L);
        }
    }

    /**
     * If the sender is gone, the request is dropped with a message and no statistics change.
     * Otherwise the accept count rises, both players are told, and the request is removed before
     * the teleport starts.
     */
    private void acceptRequest(Player target, TpaRequest request) {
        Player sender = Bukkit.getPlayer(request.getSenderId());
        if (sender == null || !sender.isOnline()) {
            target.sendMessage(plugin.getMessage("player-offline"));
            plugin.getTpaManager().removeRequest(target.getUniqueId(), request.getSenderId());
            return;
        }

        PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        targetData.incrementTpaAccepted();

        target.sendMessage(plugin.getMessage("request-accepted").replace("{player}", sender.getName()));
        sender.sendMessage(plugin.getMessage("request-accepted-sender").replace("{player}", target.getName()));

        plugin.getTpaManager().removeRequest(target.getUniqueId(), request.getSenderId());

        // For TPA the sender moves to the target's location as it is now at accept time. For
        // TPAHERE the target moves to the sender's location.
        if (request.getType() == TpaRequest.RequestType.TPA) {
            plugin.getTpaManager().startTeleport(sender, target.getLocation());
        } else {
            plugin.getTpaManager().startTeleport(target, sender.getLocation());
        }
    }

    /**
     * A denial is counted and the request removed even when the sender is offline. The target's
     * message then names "Unknown" when no player is found for the sender id.
     */
    private void denyRequest(Player target, TpaRequest request) {
        Player sender = Bukkit.getPlayer(request.getSenderId());

        PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        targetData.incrementTpaDenied();

        target.sendMessage(plugin.getMessage("request-denied").replace("{player}", sender != null ? sender.getName() : "Unknown"));

        if (sender != null && sender.isOnline()) {
            sender.sendMessage(plugin.getMessage("request-denied-sender").replace("{player}", target.getName()));
        }

        plugin.getTpaManager().removeRequest(target.getUniqueId(), request.getSenderId());
    }
}

/*
 * Builds the 27-slot screen the target of a teleport request uses to accept or deny it. The
 * constructor calls populate, which fetches the latest request for the viewer from the TPA manager
 * and keeps it in the request field. If that request exists and its sender is online, slot 12
 * shows the sender's head with the request direction and seconds left, and slot 14 shows the
 * sender's world and statistics. Otherwise slot 12 is glass and slot 14 says there is no request
 * or no live info. The Accept and Deny buttons are placed in every case, and getRequest exposes
 * the stored request.
 */
package it.vellaza.bTpa.gui;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.TpaRequest;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Shown to the target of a TPA or TPAHERE request.
 * Layout (27 slots):
 *   Slot 10: Accept button (green concrete)
 *   Slot 12: Player skull of sender
 *   Slot 14: Player info paper
 *   Slot 16: Deny button (red concrete)
 */
public class TpaRequestGui implements InventoryHolder {

    /**
     * The request shown is looked up when the GUI is built, and it is kept, so a click answers
     * that request and not one that came in later.
     */
    private final BTpa plugin;
    private final Player viewer;
    private final Inventory inventory;
    /**
     * Not final because populate sets it after construction. It stays null when the viewer had no
     * pending request.
     */
    private TpaRequest request;

    public TpaRequestGui(BTpa plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        String title = plugin.formatUi("&bIncoming Teleport Request");
        this.inventory = Bukkit.createInventory(this, 27, Component.text(title));
        populate();
    }

    private void populate() {
        // May be null; each later step that uses it checks for null.
        request = plugin.getTpaManager().getLatestRequestForTarget(viewer.getUniqueId());

        // Fill the top row with black glass
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta gm = glass.getItemMeta();
        gm.displayName(Component.text(" "));
        glass.setItemMeta(gm);
        for (int i = 0; i < 9; i++)  inventory.setItem(i, glass);
        inventory.setItem(9, glass);

        // Accept button (slot 10)
        ItemStack accept = new ItemStack(Material.GREEN_CONCRETE);
        ItemMeta am = accept.getItemMeta();
        am.displayName(Component.text(plugin.formatUi("&aAccept")));
        am.lore(List.of(
                Component.text(plugin.formatUi("&7")),
                Component.text(plugin.formatUi("&7Click to &aaccept &7the request"))
        ));
        accept.setItemMeta(am);
        inventory.setItem(10, accept);
        inventory.setItem(11, glass);

        // Player head (slot 12)
        if (request != null) {
            // Bukkit.getPlayer returns null for a UUID with no online player, so an offline sender
            // leaves slot 12 as glass.
            Player sender = Bukkit.getPlayer(request.getSenderId());
            if (sender != null && sender.isOnline()) {
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta sm = (SkullMeta) head.getItemMeta();
                sm.setOwningPlayer(sender);
                sm.displayName(Component.text(plugin.formatUi("&6" + sender.getName())));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text(plugin.formatUi("&7")));
                boolean isHere = request.getType() == TpaRequest.RequestType.TPAHERE;
                if (isHere) {
                    lore.add(Component.text(plugin.formatUi("&e" + sender.getName() + " &7wants you to")));
                    lore.add(Component.text(plugin.formatUi("&7teleport &ato them")));
                } else {
                    lore.add(Component.text(plugin.formatUi("&e" + sender.getName() + " &7wants to")));
                    lore.add(Component.text(plugin.formatUi("&7teleport &ato you")));
                }
                lore.add(Component.text(plugin.formatUi("&7")));
                // Integer division truncates. A request made 25,400 ms ago gives 25 s elapsed, and
                // with a 60 s limit the lore shows 35 s left. Once past the limit, max clamps the
                // value to 0.
                long elapsed = (System.currentTimeMillis() - request.getTimestamp()) / 1000L;
                // Read from the plugin config in seconds, with 60 used when the key is absent.
                long expire = plugin.getConfig().getInt("teleport.request-expire", 60);
                long remaining = Math.max(0, expire - elapsed);
                lore.add(Component.text(plugin.formatUi("&8Expires in &7" + remaining + "s")));
                sm.lore(lore);
                head.setItemMeta(sm);
                inventory.setItem(12, head);
            } else {
                inventory.setItem(12, glass);
            }
        } else {
            inventory.setItem(12, glass);
        }
        inventory.setItem(13, glass);

        // Player info paper (slot 14)
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = info.getItemMeta();
        if (request != null) {
            // The sender is looked up again here rather than reusing the head step's lookup.
            Player sender = Bukkit.getPlayer(request.getSenderId());
            if (sender != null && sender.isOnline()) {
                infoMeta.displayName(Component.text(plugin.formatUi("&ePlayer Info")));
                List<Component> infoLore = new ArrayList<>();
                infoLore.add(Component.text(plugin.formatUi("&7Sender: &b" + sender.getName())));
                infoLore.add(Component.text(plugin.formatUi("&7World: &f" + sender.getWorld().getName())));
                infoLore.add(Component.text(plugin.formatUi("&7")));
                infoLore.add(Component.text(plugin.formatUi("&7Kills: &f" + sender.getStatistic(Statistic.PLAYER_KILLS))));
                infoLore.add(Component.text(plugin.formatUi("&7Deaths: &f" + sender.getStatistic(Statistic.DEATHS))));
                infoLore.add(Component.text(plugin.formatUi("&7Mob Kills: &f" + sender.getStatistic(Statistic.MOB_KILLS))));
                infoLore.add(Component.text(plugin.formatUi("&7Level: &f" + sender.getLevel())));
                infoMeta.lore(infoLore);
            } else {
                // The request exists but its sender is offline, so no live stats can be shown.
                infoMeta.displayName(Component.text(plugin.formatUi("&7Player Info")));
                infoMeta.lore(List.of(Component.text(plugin.formatUi("&7No live info available."))));
            }
        } else {
            // A different message from the offline-sender case, so the viewer can tell that no
            // request exists at all.
            infoMeta.displayName(Component.text(plugin.formatUi("&7Player Info")));
            infoMeta.lore(List.of(Component.text(plugin.formatUi("&7No pending request."))));
        }
        info.setItemMeta(infoMeta);
        inventory.setItem(14, info);
        inventory.setItem(15, glass);

        // Deny button (slot 16)
        ItemStack deny = new ItemStack(Material.RED_CONCRETE);
        ItemMeta dm = deny.getItemMeta();
        dm.displayName(Component.text(plugin.formatUi("&cDeny")));
        dm.lore(List.of(
                Component.text(plugin.formatUi("&7")),
                Component.text(plugin.formatUi("&7Click to &cdeny &7the request"))
        ));
        deny.setItemMeta(dm);
        inventory.setItem(16, deny);
        inventory.setItem(17, glass);
        // Bottom row, slots 18 to 26, is glass.
        for (int i = 18; i < 27; i++) inventory.setItem(i, glass);
    }

    public void open() { viewer.openInventory(inventory); }

    @Override public Inventory getInventory() { return inventory; }
    public Player getViewer()                 { return viewer;    }
    /**
     * The request fetched when the screen was built. It may be null, and later requests do not
     * replace it.
     */
    public TpaRequest getRequest()            { return request;   }
}

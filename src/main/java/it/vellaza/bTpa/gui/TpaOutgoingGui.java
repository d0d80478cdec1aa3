/*
 * Builds a 27-slot confirmation screen for a teleport request the viewer is about to send, laid
 * out like the incoming request screen. The constructor calls populate with the target Player,
 * which fills the target's head, an info paper with statistics read at that moment, green Accept
 * and red Deny buttons, and glass in every other slot. After that only the target's UUID and the
 * request type are kept, and the getters expose them along with the inventory.
 */
package it.vellaza.bTpa.gui;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.TpaRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
 * Shown to the sender of an outgoing request.
 * Layout (27 slots):
 *   Slot 10: Accept button (green concrete)
 *   Slot 12: Player skull of target
 *   Slot 14: Player info paper
 *   Slot 16: Deny button (red concrete)
 */
public class TpaOutgoingGui implements InventoryHolder {

    private final BTpa plugin;
    private final Player viewer;
    /**
     * Only the UUID is kept; the target Player is used only while populating.
     */
    private final UUID targetId;
    /**
     * Decides the head's lore. TPA means the viewer goes to the target, and any other type means
     * the target comes to the viewer.
     */
    private final TpaRequest.RequestType requestType;
    private final Inventory inventory;

    public TpaOutgoingGui(BTpa plugin, Player viewer, Player target, TpaRequest.RequestType requestType) {
        this.plugin      = plugin;
        this.viewer      = viewer;
        this.targetId    = target.getUniqueId();
        this.requestType = requestType;
        String title = plugin.formatUi("&bOutgoing Request");
        // Three rows of nine. Passing this as the holder ties the open inventory back to this
        // screen.
        this.inventory = Bukkit.createInventory(this, 27, Component.text(title));
        populate(target);
    }

    private void populate(Player target) {
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta gm = glass.getItemMeta();
        gm.displayName(Component.text(" "));
        glass.setItemMeta(gm);
        for (int i = 0; i < 9; i++) inventory.setItem(i, glass);
        // Row 0 and slot 9 are glass, so the buttons and info sit in slots 10 to 16 with glass
        // between them.
        inventory.setItem(9, glass);

        // Accept button (slot 10)
        ItemStack accept = new ItemStack(Material.GREEN_CONCRETE);
        ItemMeta am = accept.getItemMeta();
        am.displayName(Component.text(plugin.formatUi("&aAccept")));
        am.lore(List.of(
                Component.text(plugin.formatUi("&7Send the request and")),
                Component.text(plugin.formatUi("&7wait for target response."))
        ));
        accept.setItemMeta(am);
        inventory.setItem(10, accept);
        inventory.setItem(11, glass);

        // Player head (slot 12)
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skull = (SkullMeta) head.getItemMeta();
        skull.setOwningPlayer(target);
        skull.displayName(Component.text(plugin.formatUi("&b" + target.getName())));
        List<Component> headLore = new ArrayList<>();
        headLore.add(Component.text(plugin.formatUi("&7")));
        // Only TPA gets the "teleport to this player" text; every other type falls to the else
        // branch.
        if (requestType == TpaRequest.RequestType.TPA) {
            headLore.add(Component.text(plugin.formatUi("&7You requested to teleport to this player.")));
        } else {
            headLore.add(Component.text(plugin.formatUi("&7You requested this player to teleport to you.")));
        }
        skull.lore(headLore);
        head.setItemMeta(skull);
        inventory.setItem(12, head);
        inventory.setItem(13, glass);

        // Player info paper (slot 14)
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.displayName(Component.text(plugin.formatUi("&ePlayer Info")));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(plugin.formatUi("&7Target: &b" + target.getName())));
        lore.add(Component.text(plugin.formatUi("&7World: &b" + target.getWorld().getName())));
        lore.add(Component.text(plugin.formatUi("&7")));
        // Statistics and level are read once here, so the paper shows values from the moment the
        // screen was built.
        lore.add(Component.text(plugin.formatUi("&7Kills: &b" + target.getStatistic(Statistic.PLAYER_KILLS))));
        lore.add(Component.text(plugin.formatUi("&7Deaths: &b" + target.getStatistic(Statistic.DEATHS))));
        lore.add(Component.text(plugin.formatUi("&7Mob Kills: &b" + target.getStatistic(Statistic.MOB_KILLS))));
        lore.add(Component.text(plugin.formatUi("&7Level: &b" + target.getLevel())));
        infoMeta.lore(lore);
        info.setItemMeta(infoMeta);
        inventory.setItem(14, info);
        inventory.setItem(15, glass);

        // Deny / cancel button (slot 16)
        ItemStack deny = new ItemStack(Material.RED_CONCRETE);
        ItemMeta dm = deny.getItemMeta();
        dm.displayName(Component.text(plugin.formatUi("&cDeny")));
        dm.lore(List.of(
                Component.text(plugin.formatUi("&7Cancel this request."))
        ));
        deny.setItemMeta(dm);
        inventory.setItem(16, deny);
        inventory.setItem(17, glass);
        // The whole bottom row, slots 18 to 26, is glass.
        for (int i = 18; i < 27; i++) inventory.setItem(i, glass);
    }

    public void open() { viewer.openInventory(inventory); }

    @Override public Inventory getInventory() { return inventory; }
    /**
     * The target's UUID, for finding the target again without holding a Player reference.
     */
    public UUID getTargetId() { return targetId; }
    public TpaRequest.RequestType getRequestType() { return requestType; }
}

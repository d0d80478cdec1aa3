/*
 * Builds a 54-slot chest menu that lists every other online player as a head, sorted by name, so
 * the viewer can pick someone for a teleport request. The constructor sets the title and calls
 * populate at once, and page, type and viewer are final, so showing another page or mode takes a
 * new TpaGui. The top five rows hold up to 45 heads per page, and the bottom row holds the
 * previous, next, mode, info and close items over glass. Each head's name and lore show the
 * target's TPA setting, its block list and the viewer's cooldown. The object is its own inventory
 * holder, and its getters expose viewer, type and page.
 */
package it.vellaza.bTpa.gui;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class TpaGui implements InventoryHolder {

    /**
     * The type changes the title, the lore wording and the label of the slot 47 button; both types
     * list the same players.
     */
    public enum GuiType {
        PLAYER_SELECTOR, // sends TPA
        TPAHERE_SELECTOR // sends TPA Here
    }

    private final BTpa plugin;
    private final Player viewer;
    private final GuiType type;
    private final Inventory inventory;
    /**
     * Zero-based page index: page 0 shows sorted players 0 to 44.
     */
    private final int page;

    // Slot layout: rows 0-4 (slots 0-44) for players, row 5 (45-53) for nav
    private static final int PLAYER_SLOTS = 45;
    private static final int INV_SIZE = 54;

    /**
     * The page must be zero or more. A page past the last one gives start >= end, so the head loop
     * does not run and all 45 player slots are glass.
     */
    public TpaGui(BTpa plugin, Player viewer, GuiType type, int page) {
        this.plugin  = plugin;
        this.viewer  = viewer;
        this.type    = type;
        this.page    = page;

        String rawTitle = type == GuiType.TPAHERE_SELECTOR
                ? "TPA Here - Choose Player"
                : "TPA - Choose Player";
        String title = plugin.formatUi("&b" + rawTitle);
        // Passing this as the holder ties the open inventory back to this object and its page and
        // type.
        this.inventory = Bukkit.createInventory(this, INV_SIZE, Component.text(title));
        populate();
    }

    public TpaGui(BTpa plugin, Player viewer) {
        this(plugin, viewer, GuiType.PLAYER_SELECTOR, 0);
    }

    private void populate() {
        // Fill bottom bar with glass panes first
        ItemStack glass = makeGlass();
        // Glass goes in first, so nav slots that are not set below (46, 48, 50, 52, and 45 or 53
        // on the first or last page) stay filled.
        for (int i = PLAYER_SLOTS; i < INV_SIZE; i++) inventory.setItem(i, glass);

        // The viewer is removed by UUID, and the sort ignores case, so "alice" comes before "Bob".
        List<Player> online = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.getUniqueId().equals(viewer.getUniqueId()))
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                .collect(Collectors.toList());

        // With 46 other players, ceil(46/45) = 2 pages. With none, max(1, 0) gives 1, so the info
        // item reads 1 / 1 and no next arrow appears.
        int totalPages = Math.max(1, (int) Math.ceil(online.size() / (double) PLAYER_SLOTS));
        // Example: page 1 with 46 players gives start 45 and end 46, so one head goes in slot 0
        // and slots 1 to 44 get glass.
        int start = page * PLAYER_SLOTS;
        int end   = Math.min(start + PLAYER_SLOTS, online.size());

        int slot = 0;
        for (int i = start; i < end; i++) {
            Player target = online.get(i);
            inventory.setItem(slot++, buildPlayerHead(target));
        }

        // Fill remaining player slots with empty glass
        while (slot < PLAYER_SLOTS) {
            inventory.setItem(slot++, glass);
        }

        // Nav row (slots 45-53)
        // Slot 45: Previous page
        if (page > 0) {
            // The lore shows the previous page as a 1-based number, which equals the current
            // zero-based index: on index 2 it reads "Page 2".
            inventory.setItem(45, makeNavItem(Material.ARROW,
                    plugin.formatUi("&ePrevious Page"),
                    plugin.formatUi("&7Page " + page + " / " + totalPages)));
        }
        // Slot 49: Center info
        inventory.setItem(49, makeInfoItem(online.size(), totalPages));
        // Slot 53: Next page
        if (page < totalPages - 1) {
            // page + 2 is the next page as a 1-based number: on index 0 it reads "Page 2".
            inventory.setItem(53, makeNavItem(Material.ARROW,
                    plugin.formatUi("&eNext Page"),
                    plugin.formatUi("&7Page " + (page + 2) + " / " + totalPages)));
        }
        // Slot 47: Toggle TPA mode button
        if (type == GuiType.PLAYER_SELECTOR) {
            // The label always names the other mode.
            inventory.setItem(47, makeModeItem(Material.ENDER_PEARL,
                    plugin.formatUi("&bSwitch to TPA Here"),
                    plugin.formatUi("&7Click to switch mode")));
        } else {
            inventory.setItem(47, makeModeItem(Material.ENDER_PEARL,
                    plugin.formatUi("&bSwitch to TPA"),
                    plugin.formatUi("&7Click to switch mode")));
        }
        // Slot 51: close button
        ItemStack close = new ItemStack(Material.BARRIER);
        // Barrier in slot 51 with only a name and no lore.
        ItemMeta m = close.getItemMeta();
        m.displayName(Component.text(plugin.formatUi("&cClose")));
        close.setItemMeta(m);
        inventory.setItem(51, close);
    }

    /**
     * The red cross wins when TPA is disabled or the target blocks the viewer. The hourglass shows
     * only when neither holds and the viewer has a cooldown; otherwise the name is green. The lore
     * follows the same order, with a disabled target checked before a block.
     */
    private ItemStack buildPlayerHead(Player target) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwningPlayer(target);

        // The cooldown depends only on the viewer, so every head on the page shows the same
        // cooldown state.
        boolean hasCooldown = plugin.getTpaManager().hasCooldown(viewer.getUniqueId());
        PlayerData targetData =
                plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        boolean tpaDisabled = !targetData.isTpaEnabled();
        // True when the target's data lists the viewer as blocked.
        boolean isBlocked   = targetData.isBlocked(viewer.getUniqueId());

        String displayName;
        if (tpaDisabled || isBlocked) {
            displayName = plugin.formatUi("&c✗ &7" + target.getName());
        } else if (hasCooldown) {
            displayName = plugin.formatUi("&e⏳ &7" + target.getName());
        } else {
            displayName = plugin.formatUi("&a" + target.getName());
        }
        meta.displayName(Component.text(displayName));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(plugin.formatUi("&7")));
        if (type == GuiType.PLAYER_SELECTOR) {
            lore.add(Component.text(plugin.formatUi("&7Click to send a &aTPA request")));
        } else {
            lore.add(Component.text(plugin.formatUi("&7Click to send a &aTPA Here request")));
        }
        lore.add(Component.text(plugin.formatUi("&7")));
        if (tpaDisabled) {
            lore.add(Component.text(plugin.formatUi("&c✗ TPA is disabled for this player")));
        } else if (isBlocked) {
            lore.add(Component.text(plugin.formatUi("&c✗ This player has blocked you")));
        } else if (hasCooldown) {
            // Seconds left, as returned by the manager, read once when the menu is built.
            long rem = plugin.getTpaManager().getRemainingCooldown(viewer.getUniqueId());
            lore.add(Component.text(plugin.formatUi("&e⏳ Cooldown: &f" + rem + "s")));
        } else {
            lore.add(Component.text(plugin.formatUi("&a✔ Ready to request")));
        }
        lore.add(Component.text(plugin.formatUi("&7")));
        // The world name is read at build time and not refreshed while the menu stays open.
        lore.add(Component.text(plugin.formatUi("&7World: &b" + target.getWorld().getName())));

        meta.lore(lore);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * A single space hides the item's default name, so filler panes show no tooltip text.
     */
    private ItemStack makeGlass() {
        ItemStack g = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta m = g.getItemMeta();
        m.displayName(Component.text(" "));
        g.setItemMeta(m);
        return g;
    }

    /**
     * Arrow item with one lore line; used for both page buttons.
     */
    private ItemStack makeNavItem(Material mat, String name, String loreText) {
        ItemStack item = new ItemStack(mat);
        ItemMeta m = item.getItemMeta();
        m.displayName(Component.text(name));
        m.lore(List.of(Component.text(loreText)));
        item.setItemMeta(m);
        return item;
    }

    private ItemStack makeInfoItem(int total, int totalPages) {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta m = item.getItemMeta();
        m.displayName(Component.text(plugin.formatUi("&ePlayer Selector")));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(plugin.formatUi("&7")));
        lore.add(Component.text(plugin.formatUi("&7Online players: &f" + total)));
        // page + 1 turns the zero-based index into the number shown to players.
        lore.add(Component.text(plugin.formatUi("&7Page: &f" + (page + 1) + " &7/ &f" + totalPages)));
        lore.add(Component.text(plugin.formatUi("&7")));
        lore.add(Component.text(plugin.formatUi("&7Click a player head to")));
        lore.add(Component.text(plugin.formatUi(
                (type == GuiType.PLAYER_SELECTOR ? "&asend a TPA" : "&asend a TPA Here") + " &7request")));
        m.lore(lore);
        item.setItemMeta(m);
        return item;
    }

    private ItemStack makeModeItem(Material mat, String name, String loreText) {
        ItemStack item = new ItemStack(mat);
        ItemMeta m = item.getItemMeta();
        m.displayName(Component.text(name));
        m.lore(List.of(Component.text(loreText)));
        item.setItemMeta(m);
        return item;
    }

    /**
     * Opens the inventory already built in the constructor; its contents do not update while open.
     */
    public void open() { viewer.openInventory(inventory); }

    @Override public Inventory getInventory() { return inventory; }
    public Player getViewer()   { return viewer;  }
    public GuiType getGuiType() { return type;    }
    public int getPage()        { return page;    }
}

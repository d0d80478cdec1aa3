// Stand-in for a Paper server's player, not the real one: keeps and prints all that the player is shown.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Everything shown to the player passes through show, which adds it to received split at line
 * breaks and prints it through the server; permission checks go to the server, and one menu view
 * at most is open.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final Inventory ownInventory = new Inventory(null, 36, null);
    private Location location;
    private InventoryView openView;
    private boolean online = true;
    /** Every line this player was shown, in order, a chat message with line breaks as several. */
    public final List<String> received = new ArrayList<>();

    StandInPlayer(StandInServer server, String name, UUID id, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.playedBefore = playedBefore;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    // No game is played here, so every statistic and the level stay at 0.
    @Override public int getStatistic(Statistic statistic) { return 0; }
    @Override public int getLevel() { return 0; }

    @Override public void sendMessage(String message) { show(message); }
    @Override public void sendMessage(Component message) { show(render(message)); }
    @Override public void sendActionBar(Component message) { show("[action bar] " + render(message)); }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("[sound] " + sound.getKey() + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public boolean teleport(Location to) {
        // Always succeeds and fires no PlayerTeleportEvent, where Paper lets a listener cancel it.
        location = to.clone();
        show("[teleported] to " + location);
        return true;
    }

    void moveTo(Location to) {
        // No PlayerMoveEvent is fired, unlike Paper.
        location = to;
        show("[moved] to " + location);
    }

    /** Opening a menu closes the one open before: a player has one at most. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(this, inventory, ownInventory);
        StringBuilder menu = new StringBuilder("[menu opened] " + render(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            menu.append("\n  slot ").append(slot).append(": ").append(item.getType());
            if (meta.displayName() != null) menu.append(" \"").append(render(meta.displayName())).append('"');
            if (meta.lore() != null) {
                for (Component line : meta.lore()) menu.append(" | ").append(render(line));
            }
        }
        show(menu.toString());
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView == null) return;
        // No InventoryCloseEvent is fired, unlike Paper.
        openView = null;
        show("[menu closed]");
    }

    public InventoryView getOpenView() { return openView; }

    void leave() {
        closeInventory();
        online = false;
    }

    private void show(String text) {
        received.addAll(List.of(text.split("\n")));
        server.print(name, text);
    }

    /** The text of a component and its children, each clickable part followed by the command it runs. */
    static String render(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent part) text.append(part.content());
        for (Component child : component.children()) text.append(render(child));
        ClickEvent click = component.clickEvent();
        if (click != null) text.append(" [runs ").append(click.value()).append(']');
        return text.toString();
    }
}

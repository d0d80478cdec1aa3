// Stand-in for the Paper API, not the real one: what bTpa asks of an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Declares sendMessage(Component) and sendActionBar directly, unlike Paper, where they come from
 * Adventure's Audience, which CommandSender extends there.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void sendMessage(Component message);
    void sendActionBar(Component message);
    boolean isOnline();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void playSound(Location location, Sound sound, float volume, float pitch);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    int getStatistic(Statistic statistic);
    int getLevel();
}

/*
 * Reacts to two server events for the teleport-request system. When a player quits, it cancels
 * their pending teleport, drops requests sent to and by them, and unloads their data, all keyed on
 * their UUID. When a player takes damage, it cancels their pending teleport unless the config key
 * turns this off; the key defaults to true.
 */
package it.vellaza.bTpa.listener;

import it.vellaza.bTpa.BTpa;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final BTpa plugin;

    public PlayerListener(BTpa plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getTpaManager().cancelTeleport(event.getPlayer().getUniqueId());
        plugin.getTpaManager().removeAllRequestsForTarget(event.getPlayer().getUniqueId());
        plugin.getTpaManager().removeOutgoingRequests(event.getPlayer().getUniqueId());
        plugin.getPlayerDataManager().unloadPlayerData(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        // Damage to any entity that is not a player is ignored.
        if (!(event.getEntity() instanceof Player player)) return;

        boolean cancelOnDamage = plugin.getConfig().getBoolean("teleport.cancel-on-damage", true);
        if (!cancelOnDamage) return;

        if (plugin.getTpaManager().isTeleporting(player.getUniqueId())) {
            plugin.getTpaManager().cancelTeleport(player.getUniqueId());
            player.sendMessage(plugin.getMessage("teleport-cancelled-damage"));
        }
    }
}

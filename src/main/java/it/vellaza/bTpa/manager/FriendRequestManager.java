/*
 * Keeps pending friend requests in memory, indexed first by the target's UUID and then by the
 * sender's UUID. A sender therefore has at most one pending request per target, and a new send
 * replaces the old one. Lookups return null or an empty collection when the target has no entry.
 * Removals drop a target's inner map once it is empty. A repeating task started by the constructor
 * removes requests that `isExpired` reports as past the configured limit, and tells senders who
 * are online.
 */
package it.vellaza.bTpa.manager;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.FriendRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class FriendRequestManager {

    private final BTpa plugin;
    /**
     * Outer key is the target, inner key is the sender. Both levels are ConcurrentHashMaps, so the
     * expiry task can remove entries through its iterators without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, Map<UUID, FriendRequest>> pendingFriendRequests;

    public FriendRequestManager(BTpa plugin) {
        this.plugin = plugin;
        this.pendingFriendRequests = new ConcurrentHashMap<>();
        // Each constructed manager schedules its own expiry timer as soon as it exists.
        startExpirationTask();
    }

    public void sendRequest(Player sender, Player target) {
        // computeIfAbsent creates the target's inner map only when it is missing. put then
        // overwrites any earlier request from the same sender with a new FriendRequest object.
        pendingFriendRequests
                .computeIfAbsent(target.getUniqueId(), key -> new ConcurrentHashMap<>())
                .put(sender.getUniqueId(), new FriendRequest(sender.getUniqueId()));
    }

    public FriendRequest getRequest(UUID targetId, UUID senderId) {
        Map<UUID, FriendRequest> map = pendingFriendRequests.get(targetId);
        if (map == null) {
            return null;
        }
        return map.get(senderId);
    }

    public Collection<FriendRequest> getRequestsForTarget(UUID targetId) {
        Map<UUID, FriendRequest> map = pendingFriendRequests.get(targetId);
        if (map == null) {
            return Collections.emptyList();
        }
        // The result is a read-only live view of the inner map. It shows later changes for this
        // target only while that inner map is still the one stored in the outer map.
        return Collections.unmodifiableCollection(map.values());
    }

    // restituisce l'insieme dei senderId pendenti per il target
    public Set<UUID> getSendersForTarget(UUID targetId) {
        Map<UUID, FriendRequest> map = pendingFriendRequests.get(targetId);
        if (map == null) {
            return Collections.emptySet();
        }
        // Read-only live view like the one above. If the target's map is later removed, the view
        // keeps showing the detached map.
        return Collections.unmodifiableSet(map.keySet());
    }

    public void removeRequest(UUID targetId, UUID senderId) {
        Map<UUID, FriendRequest> map = pendingFriendRequests.get(targetId);
        if (map == null) {
            return;
        }
        map.remove(senderId);
        // Dropping the empty inner map stops the outer map from keeping targets with no requests.
        // Later lookups then take the null branch.
        if (map.isEmpty()) {
            pendingFriendRequests.remove(targetId);
        }
    }

    public void removeAllForTarget(UUID targetId) {
        pendingFriendRequests.remove(targetId);
    }

    private void startExpirationTask() {
        // A synchronous Bukkit task runs on the server's main thread. The scheduling call below
        // starts it after 20 ticks and repeats it every 20 ticks, which is one second at the
        // normal tick rate.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The limit is read on every run, so a changed config value applies on the next
                // sweep. A missing key gives 120, which is passed to isExpired.
                long expire = plugin.getConfig().getInt("friend.request-expire", 120);

                Iterator<Map.Entry<UUID, Map<UUID, FriendRequest>>> outerIt =
                        pendingFriendRequests.entrySet().iterator();

                while (outerIt.hasNext()) {
                    Map.Entry<UUID, Map<UUID, FriendRequest>> outer = outerIt.next();
                    Map<UUID, FriendRequest> inner = outer.getValue();

                    Iterator<Map.Entry<UUID, FriendRequest>> innerIt = inner.entrySet().iterator();
                    while (innerIt.hasNext()) {
                        Map.Entry<UUID, FriendRequest> e = innerIt.next();
                        FriendRequest req = e.getValue();

                        if (req.isExpired(expire)) {
                            UUID senderId = req.getSenderId();
                            // Bukkit.getPlayer returns null when the sender is not online, so
                            // offline senders get no message.
                            Player sender = Bukkit.getPlayer(senderId);

                            if (sender != null && sender.isOnline()) {
                                sender.sendMessage(
                                        plugin.getMessage("friend-request-expired")
                                );
                            }

                            // The removal goes through the iterator, so the sweep can continue
                            // over the same map.
                            innerIt.remove();
                        }
                    }

                    // This check runs after the inner sweep, so a target whose requests have all
                    // expired disappears from the outer map.
                    if (inner.isEmpty()) {
                        outerIt.remove();
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }
}

/*
 * Handles teleport requests between online players. It keeps pending requests per target and then
 * per sender, the time each player's cooldown ends, and a running countdown task for each player
 * being teleported. sendRequest stores a request and can play a sound to the target.
 * processAutoAccept checks the target's auto-accept and trust settings and, if they pass, starts
 * the teleport without looking up any pending request. startTeleport saves the player's current
 * location through PlayerDataManager, then runs a countdown that aborts on logout or, when
 * configured, on movement. A repeating task drops expired requests and tells their senders.
 * shutdown cancels the countdown tasks and empties all four maps.
 */
package it.vellaza.bTpa.manager;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;
import it.vellaza.bTpa.model.TpaRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TpaManager {

    private final BTpa plugin;
    /**
     * Target UUID maps to sender UUID, which maps to the request, so each sender and target pair
     * holds at most one request.
     */
    private final Map<UUID, Map<UUID, TpaRequest>> pendingRequests;
    /**
     * The value is the absolute end time in milliseconds, not a duration.
     */
    private final Map<UUID, Long> cooldowns;
    /**
     * A key here means a countdown is running for that player. startTeleport ignores a second
     * start while the key exists.
     */
    private final Map<UUID, BukkitTask> teleportTasks;
    /**
     * Start positions are stored only when cancel-on-move is enabled. The countdown compares the
     * player's current position against them.
     */
    private final Map<UUID, Location> teleportLocations;

    public TpaManager(BTpa plugin) {
        this.plugin = plugin;
        this.pendingRequests = new ConcurrentHashMap<>();
        this.cooldowns = new ConcurrentHashMap<>();
        this.teleportTasks = new ConcurrentHashMap<>();
        this.teleportLocations = new ConcurrentHashMap<>();
        startExpirationCheck();
    }

    public void sendRequest(Player sender, Player target, TpaRequest.RequestType type) {
        TpaRequest request = new TpaRequest(sender.getUniqueId(), target.getUniqueId(), type);

        // A repeat request from the same sender to the same target replaces the earlier one,
        // including its type.
        pendingRequests
                .computeIfAbsent(target.getUniqueId(), key -> new ConcurrentHashMap<>())
                .put(sender.getUniqueId(), request);

        // Here a missing sounds.enabled key counts as false. startTeleport reads the same key with
        // a default of true.
        if (plugin.getConfig().getBoolean("sounds.enabled")) {
            String soundName = plugin.getConfig().getString("sounds.request-received", "block.note_block.pling");
            Sound sound = resolveSound(soundName);
            if (sound != null) {
                // Volume and pitch are shared by every sound in this class. Missing keys give 0.8
                // and 1.0.
                float volume = (float) plugin.getConfig().getDouble("sounds.volume", 0.8);
                float pitch = (float) plugin.getConfig().getDouble("sounds.pitch", 1.0);
                target.playSound(target.getLocation(), sound, volume, pitch);
            }
        }
    }

    public TpaRequest getRequest(UUID targetId, UUID senderId) {
        Map<UUID, TpaRequest> map = pendingRequests.get(targetId);
        if (map == null) {
            return null;
        }
        return map.get(senderId);
    }

    public Collection<TpaRequest> getRequestsForTarget(UUID targetId) {
        Map<UUID, TpaRequest> map = pendingRequests.get(targetId);
        if (map == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(map.values());
    }

    /**
     * A linear scan keeps the request with the highest timestamp. On a tie the first one met wins,
     * and the iteration order of a ConcurrentHashMap is not defined.
     */
    public TpaRequest getLatestRequestForTarget(UUID targetId) {
        Map<UUID, TpaRequest> map = pendingRequests.get(targetId);
        if (map == null || map.isEmpty()) {
            return null;
        }
        TpaRequest latest = null;
        for (TpaRequest r : map.values()) {
            if (latest == null || r.getTimestamp() > latest.getTimestamp()) {
                latest = r;
            }
        }
        return latest;
    }

    public void removeRequest(UUID targetId, UUID senderId) {
        Map<UUID, TpaRequest> map = pendingRequests.get(targetId);
        if (map == null) {
            return;
        }
        // If this removes the target's last request, the next check drops its inner map too.
        map.remove(senderId);
        if (map.isEmpty()) {
            pendingRequests.remove(targetId);
        }
    }

    // Rimuove tutte le richieste inviate da un sender (su qualsiasi target).
    // Ritorna il numero di richieste rimosse.
    public int removeOutgoingRequests(UUID senderId) {
        int removed = 0;
        Iterator<Map.Entry<UUID, Map<UUID, TpaRequest>>> outer = pendingRequests.entrySet().iterator();
        while (outer.hasNext()) {
            Map.Entry<UUID, Map<UUID, TpaRequest>> entry = outer.next();
            Map<UUID, TpaRequest> inner = entry.getValue();
            // Each inner map holds at most one request per sender, so the count equals the number
            // of targets the sender had asked.
            if (inner.remove(senderId) != null) removed++;
            // Any inner map that is empty after the removal is dropped, including one that was
            // already empty.
            if (inner.isEmpty()) outer.remove();
        }
        return removed;
    }

    public void removeAllRequestsForTarget(UUID targetId) {
        pendingRequests.remove(targetId);
    }

    /**
     * The arguments are sender first, but the lookup goes by target first, matching the map
     * layout.
     */
    public boolean hasSentRequest(UUID senderId, UUID targetId) {
        Map<UUID, TpaRequest> map = pendingRequests.get(targetId);
        return map != null && map.containsKey(senderId);
    }

    // Ritorna true se il sender ha almeno una richiesta in sospeso (su qualsiasi target)
    public boolean hasOutgoingRequest(UUID senderId) {
        // A linear scan over every target's map; it stops at the first match.
        for (Map<UUID, TpaRequest> map : pendingRequests.values()) {
            if (map.containsKey(senderId)) return true;
        }
        return false;
    }

    /**
     * Returns false when a trust check fails and true once a teleport has been started. When the
     * target has auto-accept on, every check is skipped. Otherwise the sender must be in the
     * target's trusted list, in both lists if mutual trust is required, and must be a known player
     * when that setting is on. No pending request is read or removed, and no cooldown is set here.
     */
    public boolean processAutoAccept(Player sender, Player target, TpaRequest.RequestType type) {
        PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        UUID senderId = sender.getUniqueId();
        // Missing keys default to mutual trust off and the known-player check on.
        boolean requireMutual = plugin.getConfig().getBoolean("security.require-mutual-trust", false);
        boolean requirePlayed = plugin.getConfig().getBoolean("security.require-played-before-for-trusted", true);

        // Controlli di fiducia
        if (!targetData.isAutoAcceptEnabled()) {
            if (requireMutual) {
                PlayerData senderData = plugin.getPlayerDataManager().getPlayerData(senderId);
                // Loading the sender's data through getPlayerData also places it in the cache if
                // it was not there.
                if (!targetData.isTrusted(senderId) || !senderData.isTrusted(target.getUniqueId())) {
                    return false;
                }
                // Se la config richiede esperienza prima di usare "trusted", controlla e ignora se non valido
                if (requirePlayed) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(senderId);
                    // This is the same unknown-player test that PlayerDataManager uses when it
                    // drops trusted entries on load.
                    if (op.getName() == null && !op.hasPlayedBefore()) {
                        plugin.getLogger().info("Ignoring trusted mutual entry for " + target.getName() + " <-> " + senderId + " due to unknown sender");
                        return false;
                    }
                }
            } else {
                if (!targetData.isTrusted(senderId)) {
                    return false;
                }
                // Controllo "played-before" quando la config lo richiede
                if (requirePlayed) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(senderId);
                    if (op.getName() == null && !op.hasPlayedBefore()) {
                        plugin.getLogger().info("Ignoring trusted entry for target " + target.getName() + " -> sender " + senderId + " because player has no known name / has never joined.");
                        return false;
                    }
                }
            }
        }

        // L'auto-accept deve sempre procedere directamente al teletrasporto
        targetData.incrementTpaAccepted();

        target.sendMessage(plugin.getMessage("tpauto-accepted-target")
                .replace("{player}", sender.getName()));
        sender.sendMessage(plugin.getMessage("request-accepted-sender")
                .replace("{player}", target.getName()));

        // TPA moves the sender to the target; any other type moves the target to the sender. The
        // destination is the location at this moment, not where that player stands when the
        // countdown ends.
        if (type == TpaRequest.RequestType.TPA) {
            startTeleport(sender, target.getLocation());
        } else {
            startTeleport(target, sender.getLocation());
        }

        return true;
    }

    public void setCooldown(UUID playerId) {
        int cooldownTime = plugin.getConfig().getInt("teleport.cooldown", 10);
        // With a cooldown of 10, the end time is now plus 10,000 ms. Calling again restarts the
        // cooldown from now.
        cooldowns.put(playerId, System.currentTimeMillis() + (cooldownTime * 1000L));
    }

    public boolean hasCooldown(UUID playerId) {
        Long cooldownEnd = cooldowns.get(playerId);
        if (cooldownEnd == null) {
            return false;
        }

        // Expired entries are removed lazily, only when this check finds them.
        if (System.currentTimeMillis() >= cooldownEnd) {
            cooldowns.remove(playerId);
            return false;
        }

        return true;
    }

    public long getRemainingCooldown(UUID playerId) {
        Long cooldownEnd = cooldowns.get(playerId);
        if (cooldownEnd == null) {
            return 0;
        }

        // Integer division truncates, so 2,999 ms left gives 2. An expired entry gives a negative
        // value, which is clamped to 0 but not removed.
        long remaining = (cooldownEnd - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }

    public void startTeleport(Player player, Location destination) {
        // A second start while a countdown runs is ignored, so the first destination is kept.
        if (teleportTasks.containsKey(player.getUniqueId())) {
            return;
        }

        // The location is saved before the countdown, so it is recorded even if the teleport is
        // later cancelled.
        plugin.getPlayerDataManager().saveLastLocation(player.getUniqueId(), player.getLocation());

        // These settings are read once per teleport, so config changes do not affect a countdown
        // already running. Missing keys give 3, true and true.
        int countdown = plugin.getConfig().getInt("teleport.countdown", 3);
        boolean cancelOnMove = plugin.getConfig().getBoolean("teleport.cancel-on-move", true);
        boolean soundEnabled = plugin.getConfig().getBoolean("sounds.enabled", true);

        if (cancelOnMove) {
            teleportLocations.put(player.getUniqueId(), player.getLocation().clone());
        }

        BukkitTask task = new BukkitRunnable() {
            // With countdown 3, the runs show 3, 2 and 1 one second apart, and the next run
            // teleports, so the move happens about three seconds after the start. A countdown of 0
            // or less teleports on the first run.
            int timeLeft = countdown;

            @Override
            public void run() {
                // The logout check comes first, so an offline player is never moved. Cleanup then
                // frees the slot so the player can teleport again later.
                if (!player.isOnline()) {
                    cancel();
                    cleanup(player.getUniqueId());
                    return;
                }

                if (cancelOnMove && teleportLocations.containsKey(player.getUniqueId())) {
                    Location startLoc = teleportLocations.get(player.getUniqueId());
                    Location currentLoc = player.getLocation();

                    // The worlds are compared first because Location.distance throws when the two
                    // locations are in different worlds. Moving more than 0.5 blocks in any
                    // direction cancels the teleport; turning the head does not change the
                    // distance.
                    if (startLoc.getWorld() != currentLoc.getWorld() ||
                            startLoc.distance(currentLoc) > 0.5) {
                        String message = plugin.getMessage("teleport-cancelled-move");
                        player.sendMessage(message);
                        if (soundEnabled) {
                            playSound(player, "teleport-cancel");
                        }
                        cancel();
                        cleanup(player.getUniqueId());
                        return;
                    }
                }

                if (timeLeft > 0) {
                    String message = plugin.getMessage("teleporting")
                            .replace("{seconds}", String.valueOf(timeLeft));
                    // Only the action-bar text has & replaced; chat messages in this class are
                    // sent exactly as getMessage returns them.
                    player.sendActionBar(Component.text(
                            message.replace("&", "§")
                    ));

                    if (soundEnabled) {
                        playSound(player, "countdown-tick");
                    }
                    // The decrement comes after display, so the number shown counts down to 1
                    // before the teleport run.
                    timeLeft--;
                } else {
                    player.teleport(destination);

                    String message = plugin.getMessage("teleport-success");
                    player.sendMessage(message);

                    if (soundEnabled) {
                        playSound(player, "teleport-success");
                    }

                    // cancel stops further runs of this task, and cleanup removes the map entries
                    // so isTeleporting turns false.
                    cancel();
                    cleanup(player.getUniqueId());
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);

        // The task is stored under the player's UUID. That entry is what blocks a second
        // startTeleport and lets cancelTeleport find the task.
        teleportTasks.put(player.getUniqueId(), task);
    }

    public void cancelTeleport(UUID playerId) {
        BukkitTask task = teleportTasks.get(playerId);
        if (task != null) {
            task.cancel();
        }
        // Cleanup runs even when no task was found, so a leftover start location is cleared as
        // well.
        cleanup(playerId);
    }

    public boolean isTeleporting(UUID playerId) {
        return teleportTasks.containsKey(playerId);
    }

    private void cleanup(UUID playerId) {
        // Both entries are removed together. An entry left in teleportTasks would make every later
        // startTeleport for this player return early.
        teleportTasks.remove(playerId);
        teleportLocations.remove(playerId);
    }

    private void playSound(Player player, String soundKey) {
        // A sound key that is missing or unresolvable means no sound, without any message or log.
        String soundName = plugin.getConfig().getString("sounds." + soundKey);
        if (soundName == null) {
            return;
        }

        Sound sound = resolveSound(soundName);
        if (sound == null) {
            return;
        }

        float volume = (float) plugin.getConfig().getDouble("sounds.volume", 0.8);
        float pitch = (float) plugin.getConfig().getDouble("sounds.pitch", 1.0);

        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Returns null for a blank name, an invalid key, or a key not in the sound registry.
     */
    private Sound resolveSound(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        // Names are lowercased and spaces become underscores. A name without a namespace gets
        // minecraft, so block.note_block.pling becomes minecraft:block.note_block.pling.
        String key = name.toLowerCase().replace(' ', '_');

        if (!key.contains(":")) {
            key = "minecraft:" + key;
        }

        NamespacedKey nsk = NamespacedKey.fromString(key);
        if (nsk == null) {
            return null;
        }

        return Registry.SOUNDS.get(nsk);
    }

    private void startExpirationCheck() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The limit is read on every run and defaults to 60. It is passed to isExpired as
                // is.
                long expireTime = plugin.getConfig().getInt("teleport.request-expire", 60);

                Iterator<Map.Entry<UUID, Map<UUID, TpaRequest>>> outer =
                        pendingRequests.entrySet().iterator();

                while (outer.hasNext()) {
                    Map.Entry<UUID, Map<UUID, TpaRequest>> outerEntry = outer.next();
                    UUID targetId = outerEntry.getKey();
                    Map<UUID, TpaRequest> inner = outerEntry.getValue();

                    Iterator<Map.Entry<UUID, TpaRequest>> innerIt = inner.entrySet().iterator();
                    while (innerIt.hasNext()) {
                        Map.Entry<UUID, TpaRequest> e = innerIt.next();
                        TpaRequest request = e.getValue();

                        if (request.isExpired(expireTime)) {
                            UUID senderId = request.getSenderId();
                            Player sender = Bukkit.getPlayer(senderId);
                            // The target is looked up only to name them in the message. If the
                            // target is offline, the message uses Unknown.
                            Player target = Bukkit.getPlayer(targetId);

                            if (sender != null && sender.isOnline()) {
                                String message = plugin.getMessage("request-expired")
                                        .replace("{player}", target != null ? target.getName() : "Unknown");
                                sender.sendMessage(message);
                            }

                            innerIt.remove();
                        }
                    }

                    // This check runs after the inner sweep, so a target left with no requests is
                    // dropped from the outer map.
                    if (inner.isEmpty()) {
                        outer.remove();
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    public void shutdown() {
        // Running countdowns stop without any message to the players. After this, requests,
        // cooldowns and start positions are all gone.
        for (BukkitTask task : teleportTasks.values()) {
            task.cancel();
        }
        teleportTasks.clear();
        teleportLocations.clear();
        pendingRequests.clear();
        cooldowns.clear();
    }
}

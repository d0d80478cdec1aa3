/*
 * Caches per-player PlayerData objects and stores each one in its own YAML file, named by UUID, in
 * a playerdata folder under the plugin's data folder. getPlayerData loads a file on first access
 * and falls back to a fresh object when no file exists. savePlayerData writes only players that
 * are currently cached, which is why unloadPlayerData saves before it evicts. While loading,
 * trusted-friend entries that fail to parse, or that point at players the server has never seen,
 * are dropped and the file is rewritten without them. A second map holds copies of last locations
 * in memory only.
 */
package it.vellaza.bTpa.manager;

import it.vellaza.bTpa.BTpa;
import it.vellaza.bTpa.model.PlayerData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataManager {
    
    private final BTpa plugin;
    /**
     * Entries are added by getPlayerData and removed only by unloadPlayerData.
     */
    private final Map<UUID, PlayerData> playerDataMap;
    /**
     * This map is never written to disk by this class, so its contents last only as long as this
     * manager.
     */
    private final Map<UUID, Location> lastLocations;
    private final File dataFolder;
    
    public PlayerDataManager(BTpa plugin) {
        this.plugin = plugin;
        this.playerDataMap = new ConcurrentHashMap<>();
        this.lastLocations = new ConcurrentHashMap<>();
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        
        if (!dataFolder.exists()) {
            // mkdirs also creates any missing parent folders. Every save and load below resolves
            // its file inside this folder.
            dataFolder.mkdirs();
        }
    }
    
    public PlayerData getPlayerData(UUID playerId) {
        // On a ConcurrentHashMap, computeIfAbsent runs the loader at most once for a missing key,
        // so concurrent callers receive the same object. The loader may read the file and, after
        // cleaning, rewrite it. The method never returns null.
        return playerDataMap.computeIfAbsent(playerId, id -> {
            PlayerData data = loadPlayerData(id);
            return data != null ? data : new PlayerData(id);
        });
    }
    
    public void savePlayerData(UUID playerId) {
        PlayerData data = playerDataMap.get(playerId);
        // A player who is not cached is skipped silently, even when a file for them exists.
        if (data == null) return;
        
        File playerFile = new File(dataFolder, playerId.toString() + ".yml");
        FileConfiguration config = new YamlConfiguration();
        
        config.set("tpa-enabled", data.isTpaEnabled());
        config.set("auto-accept", data.isAutoAcceptEnabled());
        // UUIDs are stored as strings because loadPlayerData parses them back with
        // UUID.fromString. The stream runs over a new ArrayList built from the set.
        config.set("blocked-players", 
            new ArrayList<>(data.getBlockedPlayers()).stream().map(UUID::toString).toList());
        config.set("trusted-friends", 
            new ArrayList<>(data.getTrustedFriends()).stream().map(UUID::toString).toList());
        
        // These keys sit under a stats section. They must match the paths read back in
        // loadPlayerData.
        config.set("stats.sent", data.getTotalTpaSent());
        config.set("stats.received", data.getTotalTpaReceived());
        config.set("stats.accepted", data.getTotalTpaAccepted());
        config.set("stats.denied", data.getTotalTpaDenied());
        
        try {
            config.save(playerFile);
        } catch (IOException e) {
            // A failed write is only logged. The cached data stays as it is and will be written
            // again on the next save.
            plugin.getLogger().warning("Failed to save player data for " + playerId + ": " + e.getMessage());
        }
    }
    
    private PlayerData loadPlayerData(UUID playerId) {
        File playerFile = new File(dataFolder, playerId.toString() + ".yml");
        // Returning null tells getPlayerData to create a default PlayerData instead.
        if (!playerFile.exists()) return null;
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        PlayerData data = new PlayerData(playerId);
        
        // A key missing from the file falls back to these defaults: TPA enabled, auto-accept
        // disabled.
        data.setTpaEnabled(config.getBoolean("tpa-enabled", true));
        data.setAutoAcceptEnabled(config.getBoolean("auto-accept", false));
        
        List<String> blockedList = config.getStringList("blocked-players");
        for (String uuidStr : blockedList) {
            try {
                // An unparsable blocked entry is skipped without setting the cleaned flag. It
                // stays in the file until the next full savePlayerData replaces the list.
                data.blockPlayer(UUID.fromString(uuidStr));
            } catch (IllegalArgumentException ignored) {}
        }
        
        // Carica e valida i trusted friends: ignora UUID non parsabili o riferiti a player mai conosciuti
        List<String> trustedList = config.getStringList("trusted-friends");
        // Set to true when at least one trusted entry was dropped. Only then is the file
        // rewritten.
        boolean cleaned = false;
        for (String uuidStr : trustedList) {
            try {
                UUID t = UUID.fromString(uuidStr);
                OfflinePlayer op = Bukkit.getOfflinePlayer(t);
                // Bukkit.getOfflinePlayer(UUID) always returns an object. An entry is dropped only
                // when that object has no known name and has never joined.
                if (op.getName() == null && !op.hasPlayedBefore()) {
                    plugin.getLogger().info("Skipping unknown trusted-friend entry for player " + playerId + ": " + uuidStr);
                    cleaned = true;
                    continue;
                }
                data.addTrusted(t);
            } catch (IllegalArgumentException ignored) {
                cleaned = true;
            }
        }

        // Se abbiamo ripulito qualche voce, sovrascriviamo il file con i dati puliti
        if (cleaned) {
            try {
                // The data is not in the map yet, so savePlayerData would write nothing. Only the
                // trusted list is rewritten in the loaded file, and the other keys stay as stored.
                config.set("trusted-friends",
                    new ArrayList<>(data.getTrustedFriends()).stream().map(UUID::toString).toList());
                // The loaded config object is written back whole, so any unparsable blocked
                // entries stay in the file.
                config.save(playerFile);
                plugin.getLogger().info("Cleaned trusted-friends for player " + playerId + " and saved cleaned data.");
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to save cleaned player data for " + playerId + ": " + ex.getMessage());
            }
        }
        
        // Stored totals are added to the new object through the increment methods. A missing key
        // adds 0.
        data.incrementTpaSent(config.getInt("stats.sent", 0));
        data.incrementTpaReceived(config.getInt("stats.received", 0));
        data.incrementTpaAccepted(config.getInt("stats.accepted", 0));
        data.incrementTpaDenied(config.getInt("stats.denied", 0));
        
        return data;
    }
    
    public void saveLastLocation(UUID playerId, Location location) {
        // Storing a clone means that later changes to the caller's Location object do not alter
        // the saved position.
        lastLocations.put(playerId, location.clone());
    }
    
    public Location getLastLocation(UUID playerId) {
        return lastLocations.get(playerId);
    }
    
    public void removeLastLocation(UUID playerId) {
        lastLocations.remove(playerId);
    }
    
    public void unloadPlayerData(UUID playerId) {
        // The save must happen first, because savePlayerData reads the data from the map that the
        // next line clears.
        savePlayerData(playerId);
        playerDataMap.remove(playerId);
        lastLocations.remove(playerId);
    }
    
    public void saveAll() {
        // Iterating a ConcurrentHashMap key set is weakly consistent. Players added or unloaded
        // during the loop may or may not be saved.
        for (UUID playerId : playerDataMap.keySet()) {
            savePlayerData(playerId);
        }
    }
}

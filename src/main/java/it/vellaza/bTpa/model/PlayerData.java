/*
 * Holds one player's teleport-request settings and counters: whether requests are on, whether
 * auto-accept is on, sets of blocked and trusted player ids, and four running totals. Every piece
 * of state is a plain mutable field, so any code holding the same instance sees changes made
 * elsewhere at once.
 */
package it.vellaza.bTpa.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerData {
    private final UUID playerId;
    private boolean tpaEnabled;
    private boolean autoAcceptEnabled;
    private final Set<UUID> blockedPlayers;
    private final Set<UUID> trustedFriends;
    private int totalTpaSent;
    private int totalTpaReceived;
    private int totalTpaAccepted;
    private int totalTpaDenied;

    /**
     * A new record starts with requests enabled, auto-accept off, both sets empty and all four
     * totals at zero.
     */
    public PlayerData(UUID playerId) {
        this.playerId = playerId;
        this.tpaEnabled = true;
        this.autoAcceptEnabled = false;
        this.blockedPlayers = new HashSet<>();
        this.trustedFriends = new HashSet<>();
        this.totalTpaSent = 0;
        this.totalTpaReceived = 0;
        this.totalTpaAccepted = 0;
        this.totalTpaDenied = 0;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    // TPA Enabled
    public boolean isTpaEnabled() {
        return tpaEnabled;
    }

    public void setTpaEnabled(boolean tpaEnabled) {
        this.tpaEnabled = tpaEnabled;
    }

    /**
     * Flips the current value, so two calls in a row restore it, while setTpaEnabled sets it
     * outright regardless of its prior value.
     */
    public void toggleTpa() {
        this.tpaEnabled = !this.tpaEnabled;
    }

    // Auto Accept
    public boolean isAutoAcceptEnabled() {
        return autoAcceptEnabled;
    }

    public void setAutoAcceptEnabled(boolean autoAcceptEnabled) {
        this.autoAcceptEnabled = autoAcceptEnabled;
    }

    public void toggleAutoAccept() {
        this.autoAcceptEnabled = !this.autoAcceptEnabled;
    }

    // Blocked Players
    public Set<UUID> getBlockedPlayers() {
        // Returns the backing set itself, so adding or removing through it changes this player's
        // block list just as blockPlayer and unblockPlayer do.
        return blockedPlayers;
    }

    public boolean isBlocked(UUID playerId) {
        return blockedPlayers.contains(playerId);
    }

    /**
     * Set semantics make repeats harmless: blocking an id that is already blocked, or unblocking
     * one that is not, leaves the set unchanged.
     */
    public void blockPlayer(UUID playerId) {
        blockedPlayers.add(playerId);
    }

    public void unblockPlayer(UUID playerId) {
        blockedPlayers.remove(playerId);
    }

    // Trusted Friends
    public Set<UUID> getTrustedFriends() {
        return trustedFriends;
    }

    public boolean isTrusted(UUID playerId) {
        return trustedFriends.contains(playerId);
    }

    /**
     * The trusted and blocked sets are kept independently, and nothing here stops one id from
     * being in both.
     */
    public void addTrusted(UUID playerId) {
        trustedFriends.add(playerId);
    }

    public void removeTrusted(UUID playerId) {
        trustedFriends.remove(playerId);
    }

    // Statistics
    public int getTotalTpaSent() {
        return totalTpaSent;
    }

    public void incrementTpaSent() {
        this.totalTpaSent++;
    }

    /**
     * Adds amount as given, so 3 on a total of 5 gives 8; the amount overloads of the other three
     * counters work the same way.
     */
    public void incrementTpaSent(int amount) {
        this.totalTpaSent += amount;
    }

    public int getTotalTpaReceived() {
        return totalTpaReceived;
    }

    public void incrementTpaReceived() {
        this.totalTpaReceived++;
    }

    public void incrementTpaReceived(int amount) {
        this.totalTpaReceived += amount;
    }

    public int getTotalTpaAccepted() {
        return totalTpaAccepted;
    }

    public void incrementTpaAccepted() {
        this.totalTpaAccepted++;
    }

    public void incrementTpaAccepted(int amount) {
        this.totalTpaAccepted += amount;
    }

    public int getTotalTpaDenied() {
        return totalTpaDenied;
    }

    public void incrementTpaDenied() {
        this.totalTpaDenied++;
    }

    public void incrementTpaDenied(int amount) {
        this.totalTpaDenied += amount;
    }
}

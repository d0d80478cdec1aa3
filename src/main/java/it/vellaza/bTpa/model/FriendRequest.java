package it.vellaza.bTpa.model;

import java.util.UUID;

/**
 * A pending friend request, stamped with its creation time in epoch milliseconds.
 */
public class FriendRequest {
    private final UUID senderId;
    private final long timestamp;

    public FriendRequest(UUID senderId) {
        this.senderId = senderId;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getSenderId() {
        return senderId;
    }

    public boolean isExpired(long seconds) {
        return System.currentTimeMillis() - timestamp >= seconds * 1000L;
    }
}

package it.vellaza.bTpa.model;

import java.util.UUID;

/**
 * A pending teleport request from one player to another, stamped with its creation time in epoch
 * milliseconds.
 */
public class TpaRequest {

    public enum RequestType {
        TPA,    // the sender goes to the target
        TPAHERE // the target goes to the sender
    }

    private final UUID senderId;
    private final UUID targetId;
    private final RequestType type;
    private final long timestamp;

    public TpaRequest(UUID senderId, UUID targetId, RequestType type) {
        this.senderId = senderId;
        this.targetId = targetId;
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getSenderId() {
        return senderId;
    }

    public RequestType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isExpired(long seconds) {
        return System.currentTimeMillis() - timestamp >= seconds * 1000L;
    }
}

// Stand-in for the Paper API, not the real one: the sounds bTpa's config.yml names.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.fromString(key); }

    public NamespacedKey getKey() { return key; }
}

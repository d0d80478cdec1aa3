// Stand-in for the Paper API, not the real one: a head's meta names its owner.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    public OfflinePlayer getOwningPlayer() { return owner; }
}

// Stand-in for the Paper API, not the real one: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;

    public void displayName(Component name) { displayName = name; }
    public Component displayName() { return displayName; }
    public void lore(List<Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public List<Component> lore() { return lore; }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

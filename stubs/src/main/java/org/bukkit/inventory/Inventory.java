// Stand-in for the Paper API, not the real one: slots holding items, with the holder and title it was made with.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public Component getTitle() { return title; }
}

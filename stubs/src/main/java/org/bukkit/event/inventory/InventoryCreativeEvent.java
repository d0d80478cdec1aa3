// Stand-in for the Paper API, not the real one: a creative-mode click in an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryCreativeEvent extends Event implements Cancellable {
    private final InventoryView view;
    private boolean cancelled;

    public InventoryCreativeEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

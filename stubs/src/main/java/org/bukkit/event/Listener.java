// Stand-in for the Paper API, not the real one.
package org.bukkit.event;

public interface Listener {
}

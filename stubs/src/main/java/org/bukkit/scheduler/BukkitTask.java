// Stand-in for the Paper API, not the real one.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}

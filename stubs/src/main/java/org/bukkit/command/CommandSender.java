// Stand-in for the Paper API, not the real one: a player or the console.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String node);
}

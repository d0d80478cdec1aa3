/*
 * Polls a configured URL for a version string and logs a line when it differs from the running
 * plugin version. start reads update-checker.url once and, if it is not blank, schedules check on
 * an asynchronous repeating timer with no initial delay. stop cancels that timer and does nothing
 * when start never scheduled it.
 */
package it.vellaza.bTpa.util;

import it.vellaza.bTpa.BTpa;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks, off the main thread and then every six hours, the URL in update-checker.url, whose body
 * is the latest version as plain text. An empty URL means no check.
 */
public class UpdateChecker {

    /**
     * At 20 ticks per second, 20 × 3600 seconds × 6 hours = 432,000 ticks between checks.
     */
    private static final long INTERVAL_TICKS = 20L * 60 * 60 * 6;

    private final BTpa plugin;
    private BukkitTask task;

    public UpdateChecker(BTpa plugin) {
        this.plugin = plugin;
    }

    public void start() {
        String url = plugin.getConfig().getString("update-checker.url", "");
        if (url.isBlank()) {
            return;
        }
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> check(url), 0L, INTERVAL_TICKS);
    }

    private void check(String url) {
        String current = plugin.getPluginMeta().getVersion();
        try (InputStream in = URI.create(url).toURL().openStream()) {
            // The body is trimmed so that a trailing newline does not make an equal version look
            // different.
            String latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Versions are compared as plain text, not ordered, so any difference at all is logged
            // with both values.
            if (!latest.equals(current)) {
                plugin.getLogger().info("A new version is available: " + latest + " (running " + current + ")");
            }
        } catch (IOException | IllegalArgumentException e) {
            // A malformed URL surfaces as IllegalArgumentException, and network or HTTP failures
            // as IOException. Each gives one warning for that run while the timer keeps going.
            plugin.getLogger().warning("Update check failed: " + e.getMessage());
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }
}

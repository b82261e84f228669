/*
 * Registers PifuExpansion only when a plugin named PlaceholderAPI is loaded, and logs any failure
 * instead of rethrowing it.
 */
package com.belrezo.bridge;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the {@code %pifu_*%} PlaceholderAPI expansion when PlaceholderAPI is
 * present. If it's absent or registration fails, the plugin still runs.
 */
final class PifuPlaceholders {

    private PifuPlaceholders() {
    }

    static void registerIfPresent(JavaPlugin plugin, BalanceCache cache) {
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        // Throwable is caught so that linkage errors from the PlaceholderAPI classes cannot abort
        // plugin startup.
        try {
            new PifuExpansion(plugin, cache).register();
            plugin.getLogger().info("PlaceholderAPI expansion registered (pifu).");
        } catch (Throwable t) {
            plugin.getLogger().warning("PlaceholderAPI expansion not registered: " + t);
        }
    }
}

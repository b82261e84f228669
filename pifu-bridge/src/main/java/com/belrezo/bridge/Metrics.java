/*
 * Starts bStats usage metrics for the plugin when config allows it, swallowing any failure so
 * plugin startup always continues.
 */
package com.belrezo.bridge;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats usage metrics.
 *
 * <p>Starts the relocated bStats library bundled with the plugin. If it fails to
 * start for any reason, startup is unaffected. bStats is enabled by default;
 * operators can opt out with {@code metrics.enabled: false} in config.yml.
 */
final class Metrics {

    /** bStats plugin id. */
    private static final int BSTATS_PLUGIN_ID = 35878;

    private Metrics() {
    }

    /** Starts bStats unless disabled via {@code metrics.enabled: false}. Safe to call anywhere. */
    static void startIfEnabled(JavaPlugin plugin) {
        // A missing key defaults to true, so metrics run unless metrics.enabled is explicitly
        // false.
        if (!plugin.getConfig().getBoolean("metrics.enabled", true)) {
            plugin.getLogger().info("bStats disabled by config (metrics.enabled: false).");
            return;
        }
        // Throwable is caught so that linkage errors are covered too if the bundled class cannot
        // load; the failure is logged only at fine level.
        try {
            // Instantiates the relocated bStats Metrics class bundled in this jar.
            new com.belrezo.libs.bstats.bukkit.Metrics(plugin, BSTATS_PLUGIN_ID);
        } catch (Throwable t) {
            plugin.getLogger().fine("bStats metrics not started: " + t);
        }
    }
}

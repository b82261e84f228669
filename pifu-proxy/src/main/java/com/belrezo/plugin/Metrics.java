/*
 * Keeps at most one bStats reporter in a static field. startIfEnabled creates it only when metrics
 * are enabled and the plugin container "pifu" is already registered. shutdown stops the reporter
 * and clears the field, so a later start can create a new one. Every startup failure is logged at
 * debug level and swallowed, so metrics never block plugin startup.
 */
package com.belrezo.plugin;

import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Constructor;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * bStats usage reporting. Starts at {@code ProxyInitializeEvent} and stops at
 * {@code ProxyShutdownEvent}.
 */
final class Metrics {

    private static final int BSTATS_PLUGIN_ID = 35879;

    /**
     * A non-null value means reporting is already running, which makes a repeat start a no-op.
     */
    private static com.belrezo.libs.bstats.velocity.Metrics instance;

    private Metrics() {
    }

    static void startIfEnabled(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory, boolean enabled) {
        if (!enabled) {
            logger.info("bStats disabled by config (metrics.enabled: false).");
            return;
        }
        if (instance != null) return;
        try {
            Object plugin = proxy.getPluginManager().getPlugin("pifu")
                    .orElse(null);
            // Nothing is created in this case, so a later call can still start reporting.
            if (plugin == null) {
                logger.debug("bStats metrics not started: plugin container not found yet.");
                return;
            }
            // The factory constructor is not public; it is opened reflectively.
            Constructor<com.belrezo.libs.bstats.velocity.Metrics.Factory> ctor =
                    com.belrezo.libs.bstats.velocity.Metrics.Factory.class
                            .getDeclaredConstructor(ProxyServer.class, Logger.class, Path.class);
            ctor.setAccessible(true);
            instance = ctor.newInstance(proxy, logger, dataDirectory).make(plugin, BSTATS_PLUGIN_ID);
            logger.debug("bStats metrics started (id={}).", BSTATS_PLUGIN_ID);
        } catch (Throwable t) {
            // Catches Throwable, so reflection and linkage errors end here too rather than
            // reaching the caller.
            logger.debug("bStats metrics not started: {}", t.toString());
        }
    }

    static void shutdown() {
        if (instance != null) {
            try {
                // Errors from the reporter are ignored, and the field is cleared either way.
                instance.shutdown();
            } catch (Throwable ignored) {
            }
            instance = null;
        }
    }
}

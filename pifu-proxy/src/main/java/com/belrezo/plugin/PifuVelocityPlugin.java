/*
 * Adapts Velocity's lifecycle events to PifuBootstrap. On initialize it makes sure
 * plugins/pifu/config.yml exists, then builds, attaches and synchronously starts the bootstrap.
 * After that it registers the pifu:req and pifu:resp channels, the command handler as an event
 * listener, the admin command and bStats. Any exception in that sequence is logged and swallowed,
 * so the proxy keeps running without the economy. Shutdown stops the bootstrap only when startup
 * got as far as registering the command handler.
 */
package com.belrezo.plugin;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

/**
 * Velocity-specific entry point for Pifu. All wiring lives in
 * {@link PifuBootstrap}; this class only adapts Velocity's lifecycle to it.
 */
public class PifuVelocityPlugin {

    private final ProxyServer proxy;
    private final Logger logger;
    /**
     * Stays null when bootstrap construction throws, which lets the catch block choose between
     * localized and fixed error text.
     */
    private PifuBootstrap bootstrap;
    /**
     * Set only after start succeeded, so it also serves as the shutdown guard.
     */
    private CommandRequestHandler commandHandler;

    @Inject
    public PifuVelocityPlugin(ProxyServer proxy, Logger logger) {
        this.proxy = proxy;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        Path dir = Paths.get("plugins", "pifu");
        try {
            Files.createDirectories(dir);
            Path configFile = dir.resolve("config.yml");
            // The bundled default is copied only when no file exists, so user edits are never
            // overwritten. If the resource is absent, the bootstrap receives a path with no file
            // behind it.
            if (Files.notExists(configFile)) {
                try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                    if (in != null) Files.copy(in, configFile);
                }
            }

            bootstrap = new PifuBootstrap(configFile);
            bootstrap.attach(proxy);
            // join wraps failures in CompletionException, and the catch block unwraps them to the
            // root cause.
            bootstrap.start().join(); // blocks until the engine is up (fail fast on misconfig)

            // Plugin-message channels: requests on pifu:req, replies on pifu:resp.
            MinecraftChannelIdentifier req = MinecraftChannelIdentifier.from("pifu:req");
            MinecraftChannelIdentifier resp = MinecraftChannelIdentifier.from("pifu:resp");
            proxy.getChannelRegistrar().register(req);
            proxy.getChannelRegistrar().register(resp);

            commandHandler = bootstrap.commandHandler(proxy);
            // Registered as an event listener owned by this plugin.
            proxy.getEventManager().register(this, commandHandler);

            registerAdminCommand(configFile);

            Metrics.startIfEnabled(proxy, logger, dir, bootstrap.config().metricsEnabled());

            logger.info(bootstrap.messages().console("console.started", bootstrap.config().storage().type()));
        } catch (Exception e) {
            Throwable root = e;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            // The bootstrap was built, so its messages are loaded and the failure can be reported
            // in the configured language.
            if (bootstrap != null) {
                logger.error(bootstrap.messages().console("console.startup-failed", root.getMessage()));
                logger.error(bootstrap.messages().console("console.startup-failed-hint"));
            } else {
                // Bootstrap construction itself failed, so no messages are loaded; log fixed bilingual text.
                logger.error("[Pifu] 启动失败 / startup failed: {}", root.getMessage());
                logger.error("[Pifu] 代理端将继续运行,但 Pifu 经济功能不可用。检查 plugins/pifu/config.yml 后重启。");
                logger.error("[Pifu] The proxy keeps running without Pifu economy. Check plugins/pifu/config.yml and restart.");
            }
        }
    }

    /**
     * Registers the proxy-side admin command as {@code pifu:eco} (alias
     * {@code pifu:economy}), falling back to bare {@code eco} / {@code economy}
     * if that registration fails.
     */
    private void registerAdminCommand(Path configFile) {
        try {
            ProxyEcoCommand admin = new ProxyEcoCommand(bootstrap.economy(), bootstrap.messages(),
                    bootstrap.rpcServer(), bootstrap.config(), configFile, logger);
            CommandManager commandManager = proxy.getCommandManager();
            try {
                commandManager.register(
                        commandManager.metaBuilder("pifu:eco").aliases("pifu:economy").build(), admin);
            } catch (Exception e) {
                // Used only when the namespaced registration throws.
                commandManager.register(commandManager.metaBuilder("eco").aliases("economy").build(), admin);
            }
        } catch (Exception e) {
            // bootstrap is non-null here because this method runs only after start succeeded.
            logger.warn(bootstrap.messages().console("console.admin-command-failed", e.toString()));
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Metrics stop first and unconditionally.
        Metrics.shutdown();
        // When startup failed before the command handler was registered, nothing else is stopped.
        if (bootstrap == null || commandHandler == null) return;
        try {
            bootstrap.stop().join();
            logger.info(bootstrap.messages().console("console.stopped"));
        } catch (Exception e) {
            logger.error(bootstrap.messages().console("console.stop-error", e.toString()));
        }
    }
}

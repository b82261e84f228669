/*
 * Handles the proxy admin command. execute requires pifu.admin, then a per-subcommand permission,
 * and dispatches reload or top; anything else, including no arguments, shows help. reload re-reads
 * the shared PifuConfig and Messages in place, then pushes the new secret to the RPC server. top
 * asks the economy asynchronously and sends its lines when the result arrives. Replies use the
 * sender's language: the client locale for players, the default language for the console.
 */
package com.belrezo.plugin;

import com.belrezo.api.BalanceEntry;
import com.belrezo.api.EconomyService;
import com.belrezo.core.PifuConfig;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

/**
 * Proxy-side admin command on Velocity.
 *
 * <ul>
 *   <li>{@code reload} — reload the proxy {@code config.yml}, the messages and the RPC secret.</li>
 *   <li>{@code top [n]} — storage leaderboard.</li>
 * </ul>
 */
public final class ProxyEcoCommand implements SimpleCommand {

    private final EconomyService economy;
    private final Messages messages;
    private final RpcServer rpcServer;
    private final PifuConfig config;
    private final Path configFile;
    private final Logger logger;

    public ProxyEcoCommand(EconomyService economy, Messages messages, RpcServer rpcServer,
                           PifuConfig config, Path configFile, Logger logger) {
        this.economy = economy;
        this.messages = messages;
        this.rpcServer = rpcServer;
        this.config = config;
        this.configFile = configFile;
        this.logger = logger;
    }

    @Override
    public void execute(final Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (!source.hasPermission("pifu.admin")) {
            source.sendMessage(msg(source, "admin.no-permission"));
            return;
        }

        // With no arguments the subcommand becomes "help", which falls to the default branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                if (!source.hasPermission("pifu.admin.reload")) {
                    source.sendMessage(msg(source, "admin.no-permission"));
                    return;
                }
                doReload(source);
            }
            case "top" -> {
                if (!source.hasPermission("pifu.admin.top")) {
                    source.sendMessage(msg(source, "admin.no-permission"));
                    return;
                }
                doTop(source, args);
            }
            default -> source.sendMessage(msg(source, "admin.proxy-help"));
        }
    }

    private void doReload(CommandSource source) {
        try {
            // Config is reloaded first so the message language and RPC secret read the new values.
            // If this throws, messages and the secret stay unchanged.
            config.reload(configFile);
            messages.reload(config.language());
            if (rpcServer != null) {
                rpcServer.updateSecret(config.rpcSecret());
            }
            logger.info(messages.console("console.reloaded", sourceName(source)));
            source.sendMessage(msg(source, "admin.reload-ok"));
        } catch (Exception e) {
            logger.warn(messages.console("console.reload-failed", e.toString()));
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            source.sendMessage(msg(source, "admin.reload-failed", String.valueOf(e.getMessage())));
        }
    }

    private void doTop(CommandSource source, String[] args) {
        int limit = config.baltopSize();
        // For example, "top 500" shows 100 lines, "top 0" shows 1, and "top abc" keeps the
        // configured size.
        if (args.length >= 2) limit = parseLimit(args[1], limit);
        final int shown = limit;
        // The callback runs when the lookup completes, possibly after execute has returned.
        economy.topBalances(shown).thenAccept(list -> {
            source.sendMessage(msg(source, "baltop.header", shown));
            int rank = 1;
            for (BalanceEntry e : list) {
                String lang = langOf(source);
                source.sendMessage(Component.text(messages.get(lang, "prefix")
                        + messages.format(lang, "baltop.line", rank, e.name(),
                        String.format(Locale.ROOT, "%.2f", e.balance()))));
                rank++;
            }
        }).exceptionally(e -> {
            source.sendMessage(msg(source, "baltop.failed"));
            return null;
        });
    }

    private String langOf(CommandSource source) {
        // Players get their client-locale language through Messages.langOf even when a language is
        // forced in config. The console gets defaultLang.
        return source instanceof Player p ? Messages.langOf(p) : messages.defaultLang();
    }

    private String sourceName(CommandSource source) {
        return source instanceof Player p ? p.getUsername() : "console";
    }

    private Component msg(CommandSource source, String key, Object... args) {
        String lang = langOf(source);
        // The prefix is sent as is, and args apply only to the message body.
        return Component.text(messages.get(lang, "prefix") + messages.format(lang, key, args));
    }

    @Override
    public List<String> suggest(final Invocation invocation) {
        String[] args = invocation.arguments();
        // Only the first argument completes. For example, "re" suggests reload, and an empty
        // prefix suggests all three subcommands.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return List.of("reload", "top", "help").stream()
                    .filter(s -> s.startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    private static int parseLimit(String raw, int fallback) {
        try {
            // Clamps the parsed value to 1..100. Input that isn't an integer returns fallback.
            return Math.max(1, Math.min(100, Integer.parseInt(raw)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

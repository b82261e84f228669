/*
 * Plugin entry point. onEnable builds the shared pieces in order: config, messages, balance cache,
 * request manager, RPC client. Then it registers plugin channels, commands, the Vault hook, the
 * join listener, placeholders and metrics, handing each the same cache and the current client.
 * Incoming plugin messages are split by channel: responses complete pending requests through
 * RequestManager, and sync pushes update the cache and notify the player. reloadSettings()
 * re-reads config and language, empties the cache and rebuilds the RPC client.
 */
package com.belrezo.bridge;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * PifuBridge — the Paper-side half of the eco-bridge.
 *
 * <p>Requests go out over {@code pifu:req}, responses arrive on
 * {@code pifu:resp}, and balance pushes arrive on {@code pifu:sync}.
 * This plugin keeps an in-memory {@link BalanceCache} and exposes it to
 * Vault through {@link VaultHook}.
 *
 * <h3>Player commands</h3>
 * <pre>
 *   /balance       /pay &lt;player&gt; &lt;amount&gt;       /baltop [limit]
 * </pre>
 */
public final class BridgePlugin extends JavaPlugin implements PluginMessageListener {

    public static final String CHANNEL = "pifu:sync";
    public static final String REQ_CHANNEL = "pifu:req";
    public static final String RESP_CHANNEL = "pifu:resp";

    private BalanceCache cache;
    private RequestManager requests;
    private volatile RpcClient rpc;
    private Messages messages;
    private BridgeAdminCommand adminCommand;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so an edited config is kept.
        saveDefaultConfig();

        // Created first because the registration steps below log through messages.console().
        messages = new Messages(this, getConfig().getString("language", "auto"));

        long ttl = getConfig().getLong("cache.ttl-seconds", 600);
        int maxSize = getConfig().getInt("cache.max-size", 5000);
        // Defaults are a 600-second TTL and a 5000-entry cap; zero or negative values switch
        // either limit off.
        cache = new BalanceCache(ttl, maxSize);
        requests = new RequestManager(this);

        // RPC client built from the vault.* config section.
        buildRpc();

        // Register plugin channels
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);

        // Replies to requests sent on pifu:req arrive here and are passed to RequestManager in
        // onPluginMessageReceived.
        getServer().getMessenger().registerIncomingPluginChannel(this, RESP_CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, REQ_CHANNEL);

        // /balance, /pay and /baltop command handlers
        BalanceCommand command = new BalanceCommand(requests, this, messages);
        // getCommand returns null for a command not declared in plugin.yml, so each block skips a
        // missing command instead of failing enable.
        if (getCommand("balance") != null) {
            getCommand("balance").setExecutor(command);
            getCommand("balance").setTabCompleter(command);
        }

        if (getCommand("pay") != null) {
            getCommand("pay").setExecutor(command);
            getCommand("pay").setTabCompleter(command);
        }

        // /baltop gets an executor but no tab completer.
        if (getCommand("baltop") != null) {
            getCommand("baltop").setExecutor(command);
        }

        // /pf-eco plus /eco & /economy aliases. A bare alias another plugin
        // already owns is skipped with a notice (only overwritten when
        // commands.override-eco is true).
        EcoCommand ecoCommand = new EcoCommand(this, () -> rpc, messages);
        registerEcoCommand(ecoCommand);

        // /pf shares the eco command handler.
        if (getCommand("pf") != null) {
            getCommand("pf").setExecutor(ecoCommand);
            getCommand("pf").setTabCompleter(ecoCommand);
        }

        adminCommand = new BridgeAdminCommand(this);
        if (getCommand("pfadmin") != null) {
            getCommand("pfadmin").setExecutor(adminCommand);
        }

        // Vault diagnostics (/pfvault)
        VaultDiagCommand diag = new VaultDiagCommand(this, messages);
        if (getCommand("pfvault") != null) {
            getCommand("pfvault").setExecutor(diag);
        }

        // Runs after the RPC client and cache exist, because VaultHook.register receives both.
        registerVault();

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, () -> rpc, cache), this);

        // PlaceholderAPI expansion, registered only if present.
        PifuPlaceholders.registerIfPresent(this, cache);

        Metrics.startIfEnabled(this);

        // Falls back to fixed English text when no message bundle is available.
        getLogger().info(messages == null ? "PifuBridge enabled, listening on channel pifu:sync" : messages.console("console.enabled", CHANNEL));
    }

    /**
     * Registers the {@code /pf-eco} handler and the {@code /eco} and
     * {@code /economy} aliases. An alias is registered only when no other
     * plugin has claimed it — unless {@code commands.override-eco} forces
     * it. Skipped aliases stay reachable via {@code /pf-eco}.
     */
    private void registerEcoCommand(EcoCommand ecoCommand) {
        PluginCommand primary = getCommand("pf-eco");
        if (primary != null) {
            primary.setExecutor(ecoCommand);
            primary.setTabCompleter(ecoCommand);
        } else {
            getLogger().warning(messages.console("console.missing-pf-eco"));
        }

        // With override off, an alias another plugin claims is left alone; with it on, the alias
        // is taken over and a warning is logged.
        boolean override = getConfig().getBoolean("commands.override-eco", false);
        for (String alias : new String[]{"eco", "economy"}) {
            // Register the alias only when nobody else has claimed it, unless
            // we're overriding.
            boolean claimed = isCommandClaimedByOtherPlugin(alias);
            if (claimed && !override) {
                getLogger().info(messages.console("console.alias-skip", alias));
                continue;
            }
            if (claimed) {
                getLogger().warning(messages.console("console.alias-override", alias));
            }
            registerSimpleAlias(ecoCommand, override, alias);
        }
    }

    /**
     * Wires a bare alias ({@code /eco} or {@code /economy}) to the same
     * {@link EcoCommand}. If the alias is one of this plugin's own commands it
     * is reused; otherwise a standalone {@link Command} is built and registered
     * on the server CommandMap.
     */
    private void registerSimpleAlias(EcoCommand ecoCommand, boolean override, String alias) {
        // An alias declared in this plugin's own plugin.yml is reused directly and needs no
        // CommandMap handling.
        PluginCommand own = getCommand(alias);
        if (own != null) {
            own.setExecutor(ecoCommand);
            own.setTabCompleter(ecoCommand);
            return;
        }

        // Alias not in plugin.yml: build + register dynamically.
        try {
            Command wrapper = new Command(alias) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    return ecoCommand.onCommand(sender, this, label, args);
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return ecoCommand.onTabComplete(sender, this, alias, args);
                }
            };

            // A dynamically built alias requires pifu.admin before Bukkit runs it.
            wrapper.setPermission("pifu.admin");
            CommandMap map = getServer().getCommandMap();
            if (override) {
                // Removing the current binding first lets the wrapper replace another plugin's
                // command under the bare label.
                map.getKnownCommands().remove(alias);
            }

            map.register(alias, wrapper);
            // register() can leave the bare label bound to an existing command, so this put makes
            // the bare label point at the wrapper.
            map.getKnownCommands().put(alias, wrapper);
        } catch (Throwable t) {
            // Catching Throwable keeps any failure with the server CommandMap from aborting
            // enable; /pf-eco still works.
            getLogger().warning(messages.console("console.alias-failed", alias, String.valueOf(t)));
        }
    }

    /**
     * True if another enabled plugin declares this command or currently
     * provides it on the server.
     */
    private boolean isCommandClaimedByOtherPlugin(String name) {
        for (Plugin p : getServer().getPluginManager().getPlugins()) {
            // This plugin and disabled plugins never count as claimants.
            if (p == this || !p.isEnabled()) {
                continue;
            }

            Map<String, Map<String, Object>> commands = p.getDescription().getCommands();
            if (commands != null && commands.containsKey(name)) {
                return true;
            }
        }

        PluginCommand existing = getServer().getPluginCommand(name);
        // Also catches a command that exists on the server under another plugin even when no
        // enabled plugin's description lists it.
        return existing != null && existing.getPlugin() != this;
    }

    /** (Re)builds the RPC client from current config. */
    private void buildRpc() {
        int timeoutMs = getConfig().getInt("vault.request-timeout-ms", 2000);
        rpc = new RpcClient(getConfig().getString("vault.rpc-host", "127.0.0.1"), getConfig().getInt("vault.rpc-port", 25566),
                getConfig().getString("vault.rpc-secret", ""), timeoutMs);
    }

    /**
     * Registers the Vault economy hook. If Vault isn't installed this only
     * logs a notice; any failure is logged and skipped.
     */
    private void registerVault() {
        try {
            if (getServer().getPluginManager().getPlugin("Vault") == null) {
                getLogger().info(messages.console("console.vault-missing"));
                return;
            }

            // Currency settings for VaultHook default to two fractional digits, "Coin" and
            // "Coins".
            int digits = getConfig().getInt("currency.fractional-digits", 2);
            String singular = getConfig().getString("currency.singular", "Coin");
            String plural = getConfig().getString("currency.plural", "Coins");

            VaultHook.register(this, () -> rpc, cache, digits, singular, plural);
            getLogger().info(messages.console("console.vault-registered"));
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors, so a Vault problem is logged and
            // never stops the rest of onEnable.
            getLogger().warning(messages.console("console.vault-skip", String.valueOf(t)));
        }
    }

    /** Reloads config + localized messages at runtime. */
    void reloadSettings() {
        // Config is reloaded first so the language and the RPC settings below read the new values.
        // The old client is closed before a new one is built.
        reloadConfig();
        messages.reload(getConfig().getString("language", "auto"));
        // RPC endpoint / secret may have changed in config; drop cached values
        // and rebuild the client; the commands, Vault and the join listener ask for the current one
        // on every call, so they talk to the new settings.
        if (cache != null) {
            cache.clear();
        }
        if (rpc != null) {
            rpc.close();
        }
        buildRpc();
    }

    @Override
    public void onDisable() {
        // Unregisters every channel registered in onEnable, then closes the RPC client.
        getServer().getMessenger().unregisterIncomingPluginChannel(this, CHANNEL);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().unregisterIncomingPluginChannel(this, RESP_CHANNEL);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, REQ_CHANNEL);

        if (rpc != null) {
            rpc.close();
        }

        getLogger().info(messages == null ? "PifuBridge disabled" : messages.console("console.disabled"));
    }

    /** Handles sync pushes and command responses. */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Payloads on both channels are UTF-8 JSON text.
        String json = new String(data, StandardCharsets.UTF_8);

        if (RESP_CHANNEL.equals(channel)) {
            requests.handleResponse(json);
            return;
        }

        if (!CHANNEL.equals(channel)) {
            return;
        }

        SyncMessageCodec.BalanceUpdate update = SyncMessageCodec.decodeBalance(json);
        // A null result means the payload was not a balance update, and it is ignored.
        if (update != null) {
            // 1. Update the shared cache.
            cache.put(update.uuid, update.newValue);

            // 2. Tell the player if they are online here.
            Player target = getServer().getPlayer(update.uuid);
            if (target != null && target.isOnline()) {
                // The player hears about the new balance only if online on this server; the cache
                // is updated either way.
                target.sendMessage(messages.message(target, "update.balance", Amounts.money(this, update.newValue)));
            }
        }
    }

    /** Public accessor for the in-memory balance cache. */
    public BalanceCache cache() {
        return cache;
    }

    /** The localized message bundle. */
    Messages messages() {
        return messages;
    }
}

/*
 * Bukkit listener that, on each join, hands the player's UUID and name to a background task. That
 * task calls RpcClient.ensure and then, only if the BalanceCache has no entry yet, requests the
 * balance and caches it.
 */
package com.belrezo.bridge;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * On join, registers the player over RPC and, if this node has no cached
 * balance for them yet, pulls their current balance into the local
 * {@link BalanceCache}. Everything runs off the main thread.
 */
public final class PlayerJoinListener implements Listener {

    private final JavaPlugin plugin;
    private final Supplier<RpcClient> rpc;
    private final BalanceCache cache;

    PlayerJoinListener(JavaPlugin plugin, Supplier<RpcClient> rpc, BalanceCache cache) {
        this.plugin = plugin;
        this.rpc = rpc;
        this.cache = cache;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The UUID and name are read on the event thread and captured, so the async task never
        // touches the Player object.
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        // runAsync without an executor uses the common fork-join pool, so the join event returns
        // without waiting for RPC.
        CompletableFuture.runAsync(() -> {
            try {
                // Register the player remotely.
                rpc.get().ensure(uuid.toString(), name);
                // Fetch their current balance so the cache + PAPI are warm.
                if (!cache.contains(uuid)) {
                    // A player already in the cache is not fetched again. A missing or failed
                    // reply leaves the entry absent, so the next join tries again.
                    CommandResponse resp = rpc.get().request("balance", uuid.toString(), 0.0);
                    if (resp != null && resp.ok) {
                        cache.put(uuid, resp.balance);
                    }
                }
            } catch (Exception e) {
                // Best-effort: a failed sync must never affect the player's login.
                plugin.getLogger().fine("Player record sync failed for " + name + ": " + e);
            }
        });
    }
}

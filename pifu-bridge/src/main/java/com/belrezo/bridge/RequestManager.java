/*
 * Sends requests as JSON plugin messages and pairs each reply with the caller's future by request
 * id. send stamps a fresh id on the request, stores a future under it in pending and then sends.
 * handleResponse, fed the inbound pifu:resp payload, removes that entry and completes it; a request
 * with no reply in time fails with a timeout and leaves pending too. pending is a
 * ConcurrentHashMap, so sends and replies may run on different threads.
 */
package com.belrezo.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends {@link CommandRequest}s over the {@code pifu:req} plugin channel and
 * routes each {@link CommandResponse} received on {@code pifu:resp} back to the
 * waiting future by {@code requestId}.
 */
public final class RequestManager {

    public static final String REQ_CHANNEL = "pifu:req";
    public static final String RESP_CHANNEL = "pifu:resp";

    private final JavaPlugin plugin;
    private final Map<String, CompletableFuture<CommandResponse>> pending = new ConcurrentHashMap<>();

    public RequestManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends {@code req} (assigning it a fresh request id) and returns a future
     * completed when the matching {@code pifu:resp} reply arrives, or failed when none comes in time.
     */
    public CompletableFuture<CommandResponse> send(CommandRequest req) {
        return dispatch(req);
    }

    private CompletableFuture<CommandResponse> dispatch(CommandRequest req) {
        // A random UUID per call keeps ids distinct, and assigning req.requestId replaces any id
        // the caller had set.
        String requestId = "req-" + UUID.randomUUID();
        req.requestId = requestId;
        CompletableFuture<CommandResponse> future = new CompletableFuture<>();
        // The future is registered before the message goes out, so a reply arriving right after
        // sending still finds its entry.
        pending.put(requestId, future);
        // A reply that never comes (no player to carry the message, or lost or unparsable on the
        // way) fails the future after vault.request-timeout-ms; either way the entry leaves pending.
        future.orTimeout(plugin.getConfig().getLong("vault.request-timeout-ms", 2000), TimeUnit.MILLISECONDS)
                .whenComplete((resp, e) -> pending.remove(requestId));
        dispatchWithId(req, requestId);
        return future;
    }

    private void dispatchWithId(CommandRequest req, String requestId) {
        String json = req.toJson();
        plugin.getLogger().fine("PIFU send req id=" + requestId + " type=" + req.type + " amount=" + req.amount);
        // The payload is the request's JSON encoded as UTF-8 bytes on pifu:req.
        plugin.getServer().sendPluginMessage(plugin, REQ_CHANNEL, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Routes an inbound {@code pifu:resp} payload to its pending future. */
    public void handleResponse(String json) {
        CommandResponse resp;
        try {
            resp = CommandResponse.fromJson(json);
        } catch (Exception e) {
            // An unparsable reply is dropped silently; its future ends by timeout.
            return;
        }
        // remove makes each future complete at most once; a reply with an unknown or already used
        // id is ignored.
        CompletableFuture<CommandResponse> future = pending.remove(resp.requestId);
        if (future != null) {
            future.complete(resp);
        }
    }
}

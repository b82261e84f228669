/*
 * Carries balance-change messages between the proxies of one network. start and shutdown run in
 * the background; publish sends a message to every proxy, subscribe receives what any proxy
 * published, and nodes is the registry of live proxies (null when the engine has none).
 */
package com.belrezo.sync;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface SyncEngine {
    CompletableFuture<Void> start();
    CompletableFuture<Void> shutdown();
    CompletableFuture<Void> publish(String message);
    /** Closing the handle stops delivery to this listener. */
    AutoCloseable subscribe(Consumer<String> listener);
    NodeRegistry nodes();

    /** Live proxies: each registers under its id and stays counted for ttlSeconds after its last sign of life. */
    interface NodeRegistry {
        CompletableFuture<Void> register(String nodeId, int ttlSeconds);
        CompletableFuture<Integer> activeCount();
    }
}

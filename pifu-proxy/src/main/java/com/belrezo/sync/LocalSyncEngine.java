/*
 * The engine of a single proxy: nothing leaves the process, nothing arrives, and there is no node
 * registry.
 */
package com.belrezo.sync;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class LocalSyncEngine implements SyncEngine {
    @Override public CompletableFuture<Void> start() { return CompletableFuture.completedFuture(null); }
    @Override public CompletableFuture<Void> shutdown() { return CompletableFuture.completedFuture(null); }
    @Override public CompletableFuture<Void> publish(String message) { return CompletableFuture.completedFuture(null); }
    @Override public AutoCloseable subscribe(Consumer<String> listener) { return () -> { }; }
    @Override public NodeRegistry nodes() { return null; }
}

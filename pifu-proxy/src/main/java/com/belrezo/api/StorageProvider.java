/*
 * Asynchronous persistence contract behind the economy: player rows, versioned balance changes,
 * transfers, rankings, expiring locks and byte-message channels, each returning a future except
 * subscribe.
 */
package com.belrezo.api;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Storage backend (SQLite/MySQL), selected via configuration.
 */
public interface StorageProvider {
    CompletableFuture<Void> init(StorageConfig config);
    CompletableFuture<Void> shutdown();

    CompletableFuture<Optional<PlayerData>> loadPlayer(UUID uuid);
    CompletableFuture<Void> savePlayer(PlayerData player);
    /** Create the row for a player only if it does not already exist. */
    CompletableFuture<Void> ensurePlayer(UUID uuid, String name);
    /** Resolve a player UUID from their name. */
    CompletableFuture<Optional<UUID>> findPlayerByName(String name);

    CompletableFuture<Double> getBalance(UUID uuid);
    /**
     * Takes a delta rather than a target balance, plus the version the caller last read (as held
     * in PlayerData), and reports the outcome as an UpdateResult.
     */
    CompletableFuture<UpdateResult> updateBalance(UUID uuid, double delta, long expectedVersion, String reason);
    CompletableFuture<TransferResult> transfer(UUID from, UUID to, double amount, String reason);
    CompletableFuture<List<BalanceEntry>> topBalances(int limit);

    /**
     * ttl bounds how long the lock lasts; the Optional lets a lock that is not obtained come back
     * without failing the future.
     */
    CompletableFuture<Optional<LockHandle>> tryLock(String key, Duration ttl);

    Subscription subscribe(String channel, Consumer<byte[]> listener);
}

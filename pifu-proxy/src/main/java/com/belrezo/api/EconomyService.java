/*
 * Player-facing economy API covering balance queries, deposits, withdrawals, direct sets and
 * two-party transfers, each tagged with a reason and answered through a future, plus a ranking of
 * top balances.
 */
package com.belrezo.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Economy operations. Methods return futures rather than blocking.
 */
public interface EconomyService {
    CompletableFuture<Double> getBalance(UUID uuid);
    CompletableFuture<UpdateResult> deposit(UUID uuid, double amount, String reason);
    CompletableFuture<UpdateResult> withdraw(UUID uuid, double amount, String reason);
    CompletableFuture<UpdateResult> setBalance(UUID uuid, double amount, String reason);
    /** Whether the player has at least {@code amount}. */
    CompletableFuture<Boolean> has(UUID uuid, double amount);
    /**
     * Move {@code amount} from {@code from} to {@code to}.
     */
    CompletableFuture<TransferResult> transfer(UUID from, UUID to, double amount, String reason);
    /**
     * limit caps how many entries come back; each entry carries the player name, so a ranking can
     * be shown without further lookups.
     */
    CompletableFuture<List<BalanceEntry>> topBalances(int limit);
}

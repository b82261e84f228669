/*
 * EconomyService over a StorageProvider. Deposits, withdrawals and sets read the player's version
 * and pass the signed change to updateBalance with it; a set is the change from the current
 * balance. When another change got in between (the version moved), they read again and retry.
 * After every successful change a BalanceChangedEvent goes on the event bus, and after a transfer
 * one for each player, carrying the balances read back from storage.
 */
package com.belrezo.economy;

import com.belrezo.api.BalanceChangedEvent;
import com.belrezo.api.BalanceEntry;
import com.belrezo.api.EconomyService;
import com.belrezo.api.EventBus;
import com.belrezo.api.PlayerData;
import com.belrezo.api.StorageProvider;
import com.belrezo.api.TransferResult;
import com.belrezo.api.UpdateResult;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.DoubleUnaryOperator;

public final class EconomyServiceImpl implements EconomyService {
    private final StorageProvider storage;
    private final EventBus events;

    public EconomyServiceImpl(StorageProvider storage, EventBus events) {
        this.storage = storage;
        this.events = events;
    }

    @Override
    public CompletableFuture<Double> getBalance(UUID uuid) {
        return storage.getBalance(uuid);
    }

    @Override
    public CompletableFuture<UpdateResult> deposit(UUID uuid, double amount, String reason) {
        return change(uuid, current -> amount, reason);
    }

    @Override
    public CompletableFuture<UpdateResult> withdraw(UUID uuid, double amount, String reason) {
        return change(uuid, current -> -amount, reason);
    }

    @Override
    public CompletableFuture<UpdateResult> setBalance(UUID uuid, double amount, String reason) {
        return change(uuid, current -> amount - current, reason);
    }

    private CompletableFuture<UpdateResult> change(UUID uuid, DoubleUnaryOperator deltaFromBalance, String reason) {
        return storage.loadPlayer(uuid).thenCompose(player -> {
            double current = player.map(PlayerData::balance).orElse(0.0);
            long version = player.map(PlayerData::version).orElse(0L);
            double delta = deltaFromBalance.applyAsDouble(current);
            return storage.updateBalance(uuid, delta, version, reason).thenCompose(result -> {
                if (!result.success() && result.newVersion() != version) return change(uuid, deltaFromBalance, reason);
                if (result.success()) events.publish(new BalanceChangedEvent(uuid, result.newBalance(), delta, reason));
                return CompletableFuture.completedFuture(result);
            });
        });
    }

    @Override
    public CompletableFuture<Boolean> has(UUID uuid, double amount) {
        return storage.getBalance(uuid).thenApply(balance -> balance >= amount);
    }

    @Override
    public CompletableFuture<TransferResult> transfer(UUID from, UUID to, double amount, String reason) {
        return storage.transfer(from, to, amount, reason).thenCompose(result -> {
            if (!result.success()) return CompletableFuture.completedFuture(result);
            return storage.getBalance(from).thenCombine(storage.getBalance(to), (fromBalance, toBalance) -> {
                events.publish(new BalanceChangedEvent(from, fromBalance, -amount, reason));
                events.publish(new BalanceChangedEvent(to, toBalance, amount, reason));
                return result;
            });
        });
    }

    @Override
    public CompletableFuture<List<BalanceEntry>> topBalances(int limit) {
        return storage.topBalances(limit);
    }
}

/*
 * Immutable event carrying a player's balance after a change, the amount of that change and a
 * free-text reason; as a PifuEvent it can be published and subscribed to on an EventBus.
 */
package com.belrezo.api;

import java.util.UUID;

public final class BalanceSyncedEvent implements PifuEvent {
    private final UUID uuid;
    private final double newBalance;
    private final double delta;
    private final String reason;
    public BalanceSyncedEvent(UUID uuid, double newBalance, double delta, String reason) {
        this.uuid = uuid; this.newBalance = newBalance; this.delta = delta; this.reason = reason;
    }
    public UUID uuid() { return uuid; }
    public double newBalance() { return newBalance; }
    public double delta() { return delta; }
    public String reason() { return reason; }
}

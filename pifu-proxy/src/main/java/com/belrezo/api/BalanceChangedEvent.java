/*
 * Immutable event published on this proxy after a balance change: the player's balance after it,
 * the signed amount of the change and a free-text reason.
 */
package com.belrezo.api;

import java.util.UUID;

public record BalanceChangedEvent(UUID uuid, double newBalance, double delta, String reason) implements PifuEvent {}

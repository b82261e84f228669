/*
 * Immutable record pairing a player's UUID and name with a balance.
 */
package com.belrezo.api;

import java.util.UUID;

public record BalanceEntry(UUID uuid, String name, double balance) {}

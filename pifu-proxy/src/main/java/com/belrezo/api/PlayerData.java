/*
 * Immutable snapshot of a stored player: UUID, name, balance and the version number that
 * updateBalance expects back and UpdateResult reports.
 */
package com.belrezo.api;

import java.util.UUID;

public final class PlayerData {
    private final UUID uuid;
    private final String name;
    private final double balance;
    private final long version;
    public PlayerData(UUID uuid, String name, double balance, long version) {
        this.uuid = uuid; this.name = name; this.balance = balance; this.version = version;
    }
    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public double balance() { return balance; }
    public long version() { return version; }
}

/*
 * Outcome of a balance update: a success flag with the resulting balance and version.
 */
package com.belrezo.api;

/** Result of an atomic balance update. */
public final class UpdateResult {
    private final boolean success;
    private final double newBalance;
    private final long newVersion;

    public UpdateResult(boolean success, double newBalance, long newVersion) {
        this.success = success;
        this.newBalance = newBalance;
        this.newVersion = newVersion;
    }

    public static UpdateResult ok(double balance, long version) {
        return new UpdateResult(true, balance, version);
    }

    /**
     * On conflict the fields hold the current stored balance and version instead of new ones, so a
     * caller can retry with that version as expectedVersion.
     */
    public static UpdateResult conflict(double currentBalance, long version) {
        return new UpdateResult(false, currentBalance, version);
    }

    public boolean success() { return success; }
    public double newBalance() { return newBalance; }
    public long newVersion() { return newVersion; }
}

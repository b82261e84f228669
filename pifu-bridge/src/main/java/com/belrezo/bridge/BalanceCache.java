/*
 * Holds the last known balance per player UUID in a concurrent map, where each entry records its
 * expiry and its last read time. put() always stores a fresh entry, and once the map grows past a
 * threshold above maxSize it runs sweep(). getOrZero() and contains() drop an expired entry lazily
 * when they meet it. Only getOrZero() refreshes the last-access time that sweep() uses to evict
 * the least recently read entries.
 */
package com.belrezo.bridge;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe cache of player UUID -> cached balance record.
 *
 * <p>Each entry carries an expiry ({@code ttlSeconds}, {@code <=0}
 * disables expiry) and a last-access timestamp; a size cap
 * ({@code maxSize}, {@code <=0} disables the cap) is enforced by
 * evicting expired entries first, then least-recently-accessed ones.
 */
public final class BalanceCache {

    private static final class Entry {
        final double balance;
        final long expiresAt;
        /**
         * Volatile because getOrZero() writes it from whichever thread reads the balance, while
         * sweep() reads it during eviction.
         */
        volatile long lastAccess;

        Entry(double balance, long expiresAt, long lastAccess) {
            this.balance = balance;
            this.expiresAt = expiresAt;
            this.lastAccess = lastAccess;
        }
    }

    private final Map<UUID, Entry> balances = new ConcurrentHashMap<>();

    private final long ttlMillis;
    private final int maxSize;
    private final int sweepThreshold;

    /** Unbounded cache with no expiry. */
    public BalanceCache() {
        this(0L, 0);
    }

    /**
     * @param ttlSeconds  entry time-to-live in seconds; {@code <=0} disables
     * @param maxSize     max entries before eviction runs; {@code <=0} unbounded
     */
    public BalanceCache(long ttlSeconds, int maxSize) {
        // From here on zero means no expiry; otherwise seconds become milliseconds, e.g. 600
        // becomes 600000.
        this.ttlMillis = ttlSeconds <= 0 ? 0L : ttlSeconds * 1000L;
        this.maxSize = maxSize <= 0 ? 0 : maxSize;
        // Allow a small overshoot before sweeping so we don't sweep on every put.
        this.sweepThreshold = this.maxSize == 0 ? Integer.MAX_VALUE : this.maxSize + (this.maxSize / 8);
    }

    /**
     * Stores the latest known balance for a player. Always accepts the value.
     */
    public void put(UUID uuid, double balance) {
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE keeps the expiry test "expiresAt < now" false forever when TTL is
        // disabled.
        long expiresAt = ttlMillis == 0 ? Long.MAX_VALUE : now + ttlMillis;
        balances.put(uuid, new Entry(balance, expiresAt, now));

        if (maxSize > 0 && balances.size() > sweepThreshold) {
            sweep();
        }
    }

    /** Returns the cached balance, or 0.0 if unknown / expired. */
    public double getOrZero(UUID uuid) {
        Entry e = balances.get(uuid);
        if (e == null) return 0.0;

        if (e.expiresAt < System.currentTimeMillis()) {
            // The two-argument remove deletes only if the map still holds this exact entry, so a
            // newer balance put by another thread is not lost.
            balances.remove(uuid, e);
            return 0.0;
        }

        // Reading refreshes recency so often-queried players survive eviction; contains() does not
        // refresh it.
        e.lastAccess = System.currentTimeMillis();
        return e.balance;
    }

    /** Whether we actually have a cached balance for this player. */
    public boolean contains(UUID uuid) {
        Entry e = balances.get(uuid);
        if (e == null) return false;

        if (e.expiresAt < System.currentTimeMillis()) {
            balances.remove(uuid, e);
            return false;
        }

        return true;
    }

    public void invalidate(UUID uuid) {
        balances.remove(uuid);
    }

    public int size() {
        return balances.size();
    }

    public void clear() {
        balances.clear();
    }

    /** Removes expired entries, then evicts LRU entries until under {@code maxSize}. */
    private void sweep() {
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<UUID, Entry>> it = balances.entrySet().iterator();
        while (it.hasNext()) {
            // Expired entries are dropped first, so the eviction pass below only removes live
            // entries when the map is still over the cap.
            if (it.next().getValue().expiresAt < now) {
                it.remove();
            }
        }

        // Each round scans the whole map for the smallest lastAccess and removes one entry, so
        // trimming k entries costs k full scans. On equal timestamps the first one seen is
        // removed.
        while (balances.size() > maxSize) {
            UUID oldest = null;
            long oldestAccess = Long.MAX_VALUE;
            for (Map.Entry<UUID, Entry> e : balances.entrySet()) {
                if (e.getValue().lastAccess < oldestAccess) {
                    oldestAccess = e.getValue().lastAccess;
                    oldest = e.getKey();
                }
            }
            // oldest stays null only when no entry was found, e.g. another thread emptied the map,
            // which ends the loop.
            if (oldest == null) break;
            balances.remove(oldest);
        }
    }
}

/*
 * Keeps player balances, a transaction ledger and expiring named locks in one SQLite file through
 * a single JDBC connection. init opens the file, creates the three tables and a single-thread
 * executor, so it must finish before any other call; shutdown closes both once the queued work has
 * run. Reads and writes run as futures on that executor. Balance changes, transfers and lock
 * acquisition also synchronize on the provider instance, and lock release does too. Balance updates
 * bump a per-row version and write only if the version still matches the one the caller read; a
 * transfer is one transaction. Rows created implicitly by a credit carry an empty name until
 * ensurePlayer fills it.
 */
package com.belrezo.storage;

import com.belrezo.api.BalanceEntry;
import com.belrezo.api.LockHandle;
import com.belrezo.api.PlayerData;
import com.belrezo.api.StorageConfig;
import com.belrezo.api.StorageProvider;
import com.belrezo.api.Subscription;
import com.belrezo.api.TransferResult;
import com.belrezo.api.UpdateResult;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

public class SQLiteProvider implements StorageProvider {

    /**
     * Assigned in init; every query, update and lock release uses this one connection.
     */
    private Connection connection;
    /**
     * Single worker thread assigned in init; every data method submits its work here, so those
     * methods need init to have completed first.
     */
    private ExecutorService executor;

    @Override
    public CompletableFuture<Void> init(StorageConfig config) {
        return CompletableFuture.runAsync(() -> {
            try {
                Path path = Paths.get(config.file()).toAbsolutePath();
                path.getParent().toFile().mkdirs();
                Class.forName("org.sqlite.JDBC");
                this.connection = DriverManager.getConnection("jdbc:sqlite:" + path);
                this.executor = Executors.newSingleThreadExecutor();
                createTables();
            } catch (Exception e) {
                throw new RuntimeException("Failed to init SQLite", e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        // Queued behind the work already on the executor, so pending writes finish before the close.
        return CompletableFuture.runAsync(() -> {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ignored) {}
            if (executor != null) executor.shutdown();
        }, executor != null ? executor : ForkJoinPool.commonPool());
    }

    /**
     * IF NOT EXISTS means a repeated init on an existing file leaves its data untouched. The
     * version column feeds the conditional update in doBalanceUpdate. operation_id must be unique,
     * and insertTransaction fills it with a random UUID.
     */
    private void createTables() throws SQLException {
        String players = "CREATE TABLE IF NOT EXISTS pifu_players (" +
                "uuid TEXT PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "balance REAL NOT NULL DEFAULT 0, " +
                "version INTEGER NOT NULL DEFAULT 0, " +
                "updated_at INTEGER NOT NULL)";
        String tx = "CREATE TABLE IF NOT EXISTS pifu_transactions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "operation_id TEXT NOT NULL UNIQUE, " +
                "uuid TEXT NOT NULL, " +
                "delta REAL NOT NULL, " +
                "balance_after REAL NOT NULL, " +
                "reason TEXT, " +
                "created_at INTEGER NOT NULL)";
        String locks = "CREATE TABLE IF NOT EXISTS pifu_locks (" +
                "lock_key TEXT PRIMARY KEY, " +
                "owner TEXT NOT NULL, " +
                "expires_at INTEGER NOT NULL)";

        try (PreparedStatement ps1 = connection.prepareStatement(players);
             PreparedStatement ps2 = connection.prepareStatement(tx);
             PreparedStatement ps3 = connection.prepareStatement(locks)) {
            ps1.executeUpdate();
            ps2.executeUpdate();
            ps3.executeUpdate();
        }
    }

    @Override
    public CompletableFuture<Optional<PlayerData>> loadPlayer(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT name, balance, version FROM pifu_players WHERE uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(new PlayerData(
                                uuid,
                                rs.getString("name"),
                                rs.getDouble("balance"),
                                rs.getLong("version")));
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Void> savePlayer(PlayerData data) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE pifu_players SET name = ?, balance = ?, version = ?, updated_at = ? WHERE uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, data.name());
                ps.setDouble(2, data.balance());
                ps.setLong(3, data.version());
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, data.uuid().toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> ensurePlayer(UUID uuid, String name) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO pifu_players (uuid, name, balance, version, updated_at) VALUES (?, ?, 0, 0, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<UUID>> findPlayerByName(String name) {
        return CompletableFuture.supplyAsync(() -> {
            if (name == null || name.isBlank()) {
                return Optional.empty();
            }
            String sql = "SELECT uuid FROM pifu_players WHERE name = ? COLLATE NOCASE AND name <> '' LIMIT 1";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(UUID.fromString(rs.getString("uuid")));
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<Double> getBalance(UUID uuid) {
        // A player with no row reads as 0.0, the same as a stored zero balance.
        return loadPlayer(uuid).thenApply(p -> p.map(PlayerData::balance).orElse(0.0));
    }

    @Override
    public CompletableFuture<UpdateResult> updateBalance(UUID uuid, double delta, long expectedVersion, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                try {
                    UpdateResult res = doBalanceUpdate(uuid, delta, expectedVersion);
                    if (res.success() && reason != null) {
                        insertTransaction(uuid, delta, res.newBalance(), reason);
                    }
                    return res;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }, executor);
    }

    /**
     * Reads balance and version, adds delta, and writes back only where the version is still the
     * one read. Example: balance 10.0, version 3 and delta -4 give 6.0 at version 4. A delta of
     * -15 would give -5, so the row is left alone and conflict(10.0, 3) is returned. A non-null
     * expectedVersion other than the stored one gives conflict with the stored values too.
     */
    private UpdateResult doBalanceUpdate(UUID uuid, double delta, Long expectedVersion) throws SQLException {
        double balance;
        long version;
        try (PreparedStatement sel = connection.prepareStatement("SELECT balance, version FROM pifu_players WHERE uuid = ?")) {
            sel.setString(1, uuid.toString());
            try (ResultSet rs = sel.executeQuery()) {
                if (rs.next()) {
                    balance = rs.getDouble("balance");
                    version = rs.getLong("version");
                    if (expectedVersion != null && version != expectedVersion) {
                        return UpdateResult.conflict(balance, version);
                    }
                } else {
                    // A missing player cannot be debited: any negative delta yields conflict(0, 0)
                    // and creates no row.
                    if (delta < 0) {
                        return UpdateResult.conflict(0, 0);
                    }
                    // A zero or positive delta creates the row at version 1 and returns the delta
                    // as passed, while the stored value goes through Money.round.
                    insertNewPlayer(uuid, delta);
                    return UpdateResult.ok(delta, 1);
                }
            }
        }

        double newBalance = Money.round(balance + delta);
        if (newBalance < 0) {
            return UpdateResult.conflict(balance, version);
        }
        long newVersion = version + 1;

        try (PreparedStatement upd = connection.prepareStatement(
                "UPDATE pifu_players SET balance = ?, version = ?, updated_at = ? WHERE uuid = ? AND version = ?")) {
            upd.setDouble(1, newBalance);
            upd.setLong(2, newVersion);
            upd.setLong(3, System.currentTimeMillis());
            upd.setString(4, uuid.toString());
            upd.setLong(5, version);
            int rows = upd.executeUpdate();
            // Zero rows means the version changed after the read, so the caller gets the values
            // that were read, not the current ones.
            if (rows == 0) {
                return UpdateResult.conflict(balance, version);
            }
            return UpdateResult.ok(newBalance, newVersion);
        }
    }

    /**
     * The empty name marks the row as unnamed, so findPlayerByName and topBalances skip it until
     * ensurePlayer sets a name.
     */
    private void insertNewPlayer(UUID uuid, double balance) throws SQLException {
        String sql = "INSERT INTO pifu_players (uuid, name, balance, version, updated_at) VALUES (?, ?, ?, 1, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, "");
            ps.setDouble(3, Money.round(balance));
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Each entry gets a fresh random operation_id, so repeating the same change still adds a new
     * row. Delta and resulting balance are stored after Money.round.
     */
    private void insertTransaction(UUID uuid, double delta, double balanceAfter, String reason) throws SQLException {
        String sql = "INSERT INTO pifu_transactions (operation_id, uuid, delta, balance_after, reason, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, uuid.toString());
            ps.setDouble(3, Money.round(delta));
            ps.setDouble(4, Money.round(balanceAfter));
            ps.setString(5, reason);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    public CompletableFuture<List<BalanceEntry>> topBalances(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT uuid, name, balance FROM pifu_players WHERE name IS NOT NULL AND name <> '' ORDER BY balance DESC LIMIT ?";
            List<BalanceEntry> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setInt(1, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new BalanceEntry(
                                UUID.fromString(rs.getString("uuid")),
                                rs.getString("name"),
                                Money.round(rs.getDouble("balance"))));
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return out;
        }, executor);
    }

    @Override
    public CompletableFuture<TransferResult> transfer(UUID from, UUID to, double amount, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                try {
                    // One transaction: a credit or ledger insert that fails takes the debit back too.
                    connection.setAutoCommit(false);
                    UpdateResult debit = doBalanceUpdate(from, -amount, null);
                    if (!debit.success() || debit.newBalance() < 0) {
                        return new TransferResult(TransferResult.Status.INSUFFICIENT_FUNDS, "insufficient_funds");
                    }
                    UpdateResult credit = doBalanceUpdate(to, amount, null);
                    if (!credit.success()) {
                        return new TransferResult(TransferResult.Status.CONFLICT, "conflict");
                    }
                    insertTransaction(from, -amount, debit.newBalance(), reason);
                    insertTransaction(to, amount, credit.newBalance(), reason);
                    connection.commit();
                    return TransferResult.ok();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    // Undoes whatever was not committed; after a commit there is nothing left to undo.
                    try {
                        connection.rollback();
                        connection.setAutoCommit(true);
                    } catch (SQLException ignored) {}
                }
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<LockHandle>> tryLock(String key, Duration ttl) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                long now = System.currentTimeMillis();
                long expiry = now + ttl.toMillis();
                // Takes the lock when it is free or when the existing one has expired
                String sql = "INSERT INTO pifu_locks (lock_key, owner, expires_at) VALUES (?, ?, ?) " +
                        "ON CONFLICT(lock_key) DO UPDATE SET expires_at = excluded.expires_at, owner = excluded.owner " +
                        "WHERE pifu_locks.expires_at < ?";
                String owner = UUID.randomUUID().toString();
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, key);
                    ps.setString(2, owner);
                    ps.setLong(3, expiry);
                    ps.setLong(4, now);
                    int rows = ps.executeUpdate();
                    if (rows == 0) {
                        return Optional.empty();
                    }
                    return Optional.of(new SqliteLockHandle(key, owner));
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }, executor);
    }

    @Override
    public Subscription subscribe(String channel, Consumer<byte[]> listener) {
        return () -> {};
    }

    /**
     * Handle for a lock row acquired by tryLock. held only reflects this handle: it is never
     * refreshed from the table, so it stays true after the row's expires_at has passed. close
     * deletes the row only while this owner still holds it.
     */
    private final class SqliteLockHandle implements LockHandle {
        private final String key;
        private final String owner;
        private volatile boolean held = true;

        SqliteLockHandle(String key, String owner) {
            this.key = key;
            this.owner = owner;
        }

        @Override
        public boolean isHeld() {
            return held;
        }

        @Override
        public void close() {
            if (!held) {
                return;
            }
            // Cleared before the delete, so a second close returns at once even if the first
            // delete threw.
            held = false;
            // Runs on the caller's thread, not the executor, so it takes the same monitor as
            // tryLock and the balance methods to avoid interleaving with them on the shared
            // connection.
            synchronized (SQLiteProvider.this) {
                String sql = "DELETE FROM pifu_locks WHERE lock_key = ? AND owner = ?";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, key);
                    ps.setString(2, owner);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}

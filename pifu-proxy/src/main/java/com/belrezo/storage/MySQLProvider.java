/*
 * Keeps the same three tables as SQLiteProvider (players, ledger, expiring named locks) in MySQL or
 * MariaDB, through a HikariCP pool of max-pool-size connections, with the work run as futures on as
 * many threads. A balance change reads the row under a row lock, bumps its version and writes only
 * if the version still matches the one the caller read; a missing player cannot be debited, and a
 * credit creates the row with an empty name until ensurePlayer fills it. A transfer is one
 * transaction: both sides and their ledger rows, or nothing. shutdown closes the pool once the
 * queued work has run.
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
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Queries and updates go through async, which borrows a pooled connection on an executor thread
 * and turns a SQLException into a failed future. init must finish first, because it creates both
 * the pool and that executor. updateBalance and transfer run doBalanceUpdate inside inTransaction,
 * so the row lock taken by SELECT ... FOR UPDATE lasts until commit or rollback. Each ledger row
 * gets a fresh random operation id. Each lock row carries a random owner id that only the matching
 * handle deletes.
 */
public class MySQLProvider implements StorageProvider {

    /**
     * Set by init and null until then, so shutdown checks it and every other call needs init to
     * have run.
     */
    private HikariDataSource dataSource;
    /**
     * Has as many threads as the pool has connections, so tasks run by async never outnumber
     * connections.
     */
    private ExecutorService executor;

    /** Work that needs a pooled connection; SQL errors surface as a failed future. */
    private interface Work<T> {
        /**
         * Receives a connection that async closes afterward, so implementations must not keep it
         * beyond the call.
         */
        T run(Connection c) throws SQLException;
    }

    /**
     * Blocking JDBC calls run on the executor, not the common pool. The connection goes back to
     * the pool whether work returns or throws. A wrapped SQLException completes the future
     * exceptionally.
     */
    private <T> CompletableFuture<T> async(Work<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection c = dataSource.getConnection()) {
                return work.run(c);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /** Runs work as one transaction, rolled back when it throws or returns a failed result. */
    private <T> T inTransaction(Connection c, Work<T> work, Predicate<T> commit) throws SQLException {
        // With autocommit off, every statement work runs on this connection shares one
        // transaction.
        c.setAutoCommit(false);
        try {
            T result = work.run(c);
            // The commit decision comes from the returned value, not only from exceptions. A
            // conflict in updateBalance, or a failed TransferResult, rolls back rows already
            // written, for example a debit done before a failed credit.
            if (commit.test(result)) c.commit(); else c.rollback();
            return result;
        } catch (SQLException | RuntimeException e) {
            // Rolls back before rethrowing, so no half-written transaction is left open on the
            // connection.
            c.rollback();
            throw e;
        } finally {
            // Restores autocommit so the connection does not return to the pool still inside a
            // transaction.
            c.setAutoCommit(true);
        }
    }

    @Override
    public CompletableFuture<Void> init(StorageConfig config) {
        // Runs on the common pool, since executor does not exist yet. Tables are created on first
        // start and left as they are when they already exist.
        return CompletableFuture.runAsync(() -> {
            HikariConfig hikari = new HikariConfig();
            hikari.setJdbcUrl("jdbc:mysql://" + config.host() + ":" + config.port() + "/" + config.database());
            hikari.setUsername(config.username());
            hikari.setPassword(config.password());
            // A configured size of zero or less still gives one connection, e.g. maxPoolSize 0
            // becomes 1. The executor reads the same value back.
            hikari.setMaximumPoolSize(Math.max(1, config.maxPoolSize()));
            hikari.setPoolName("pifu-mysql");
            this.dataSource = new HikariDataSource(hikari);
            this.executor = Executors.newFixedThreadPool(hikari.getMaximumPoolSize());
            try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
                // balance is a DOUBLE kept at whole cents by Money.round, and version is the
                // counter doBalanceUpdate compares and bumps.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pifu_players (uuid VARCHAR(36) PRIMARY KEY, "
                        + "name VARCHAR(64) NOT NULL, balance DOUBLE NOT NULL DEFAULT 0, "
                        + "version BIGINT NOT NULL DEFAULT 0, updated_at BIGINT NOT NULL)");
                // operation_id is UNIQUE, and insertTransaction fills it with a new random UUID
                // for each row.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pifu_transactions (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                        + "operation_id VARCHAR(36) NOT NULL UNIQUE, uuid VARCHAR(36) NOT NULL, delta DOUBLE NOT NULL, "
                        + "balance_after DOUBLE NOT NULL, reason VARCHAR(255), created_at BIGINT NOT NULL)");
                // lock_key as primary key is what lets tryLock give a key to one owner only;
                // expires_at is in epoch milliseconds.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pifu_locks (lock_key VARCHAR(191) PRIMARY KEY, "
                        + "owner VARCHAR(36) NOT NULL, expires_at BIGINT NOT NULL)");
            } catch (SQLException e) {
                // Fails the init future, so a caller waiting on it sees the cause.
                throw new RuntimeException("Failed to init MySQL", e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        return CompletableFuture.runAsync(() -> {
            if (executor != null) {
                // The queued work still needs its connections, so the pool closes after it has run.
                executor.shutdown();
                try {
                    // Waits at most one minute; the pool below closes even if tasks are still
                    // running then.
                    executor.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still goes on to close the pool.
                    Thread.currentThread().interrupt();
                }
            }
            if (dataSource != null) dataSource.close();
        });
    }

    @Override
    public CompletableFuture<Optional<PlayerData>> loadPlayer(UUID uuid) {
        return async(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT name, balance, version FROM pifu_players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row gives an empty Optional rather than a zero balance; getBalance
                    // turns that into 0.0.
                    return rs.next()
                            ? Optional.of(new PlayerData(uuid, rs.getString("name"), rs.getDouble("balance"), rs.getLong("version")))
                            : Optional.empty();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> savePlayer(PlayerData data) {
        return async(c -> {
            // Writes name, balance and version exactly as given, without the version check
            // doBalanceUpdate makes; a uuid with no row updates nothing.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE pifu_players SET name = ?, balance = ?, version = ?, updated_at = ? WHERE uuid = ?")) {
                ps.setString(1, data.name());
                ps.setDouble(2, data.balance());
                ps.setLong(3, data.version());
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, data.uuid().toString());
                ps.executeUpdate();
                return null;
            }
        });
    }

    @Override
    public CompletableFuture<Void> ensurePlayer(UUID uuid, String name) {
        return async(c -> {
            // A new player starts at balance 0 and version 0. For an existing row, including one a
            // credit made with an empty name, only the name is replaced, so balance and version
            // stay.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO pifu_players (uuid, name, balance, version, updated_at) "
                    + "VALUES (?, ?, 0, 0, ?) ON DUPLICATE KEY UPDATE name = VALUES(name)")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
                return null;
            }
        });
    }

    @Override
    public CompletableFuture<Optional<UUID>> findPlayerByName(String name) {
        // Null or blank names return here without a query, so they never match the empty name of a
        // row a credit created.
        if (name == null || name.isBlank()) return CompletableFuture.completedFuture(Optional.empty());
        return async(c -> {
            // Case-insensitive match that skips rows whose name is still empty; when several rows
            // match, LIMIT 1 returns one of them.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid FROM pifu_players WHERE LOWER(name) = LOWER(?) AND name <> '' LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(UUID.fromString(rs.getString("uuid"))) : Optional.empty();
                }
            }
        });
    }

    @Override
    public CompletableFuture<Double> getBalance(UUID uuid) {
        // An unknown player reads as 0.0, the same as a player holding nothing.
        return loadPlayer(uuid).thenApply(p -> p.map(PlayerData::balance).orElse(0.0));
    }

    @Override
    public CompletableFuture<UpdateResult> updateBalance(UUID uuid, double delta, long expectedVersion, String reason) {
        // The ledger row is written in the same transaction as the balance, and only on success
        // with a non-null reason; a null reason changes the balance with no ledger entry.
        return async(c -> inTransaction(c, tx -> {
            UpdateResult res = doBalanceUpdate(tx, uuid, delta, expectedVersion);
            if (res.success() && reason != null) insertTransaction(tx, uuid, delta, res.newBalance(), reason);
            return res;
        }, UpdateResult::success));
    }

    /** The same rule as SQLiteProvider's, with the row locked for the transaction. */
    private UpdateResult doBalanceUpdate(Connection c, UUID uuid, double delta, Long expectedVersion) throws SQLException {
        double balance;
        long version;
        // FOR UPDATE holds the row until the surrounding transaction ends, so a concurrent change
        // to the same player waits here instead of reading the same version.
        try (PreparedStatement sel = c.prepareStatement("SELECT balance, version FROM pifu_players WHERE uuid = ? FOR UPDATE")) {
            sel.setString(1, uuid.toString());
            try (ResultSet rs = sel.executeQuery()) {
                if (!rs.next()) {
                    // A debit of a player with no row is refused as a conflict at balance 0 and
                    // version 0, e.g. withdrawing 5 from an unknown uuid changes nothing.
                    if (delta < 0) return UpdateResult.conflict(0, 0);
                    try (PreparedStatement ins = c.prepareStatement(
                            "INSERT INTO pifu_players (uuid, name, balance, version, updated_at) VALUES (?, '', ?, 1, ?)")) {
                        ins.setString(1, uuid.toString());
                        ins.setDouble(2, Money.round(delta));
                        ins.setLong(3, System.currentTimeMillis());
                        ins.executeUpdate();
                    }
                    return UpdateResult.ok(delta, 1);
                }
                balance = rs.getDouble("balance");
                version = rs.getLong("version");
            }
            // A null expected version, as transfer passes, skips this check and leaves only the
            // row lock. Otherwise a mismatch returns the current balance and version, and
            // EconomyServiceImpl retries on those.
            if (expectedVersion != null && version != expectedVersion) return UpdateResult.conflict(balance, version);
        }
        // Rounds to cents before the sign check, e.g. 5.00 plus -5.01 rounds to -0.01 and is
        // refused, while a result that rounds to 0.00 is allowed.
        double newBalance = Money.round(balance + delta);
        // A result below zero is reported as a conflict, which transfer reads as insufficient
        // funds.
        if (newBalance < 0) return UpdateResult.conflict(balance, version);
        try (PreparedStatement upd = c.prepareStatement(
                "UPDATE pifu_players SET balance = ?, version = ?, updated_at = ? WHERE uuid = ? AND version = ?")) {
            upd.setDouble(1, newBalance);
            upd.setLong(2, version + 1);
            upd.setLong(3, System.currentTimeMillis());
            upd.setString(4, uuid.toString());
            upd.setLong(5, version);
            return upd.executeUpdate() == 0 ? UpdateResult.conflict(balance, version) : UpdateResult.ok(newBalance, version + 1);
        }
    }

    private void insertTransaction(Connection c, UUID uuid, double delta, double balanceAfter, String reason) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO pifu_transactions "
                + "(operation_id, uuid, delta, balance_after, reason, created_at) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Each ledger row gets its own random id, so two entries with equal fields are still
            // distinct rows under the UNIQUE column.
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, uuid.toString());
            // Stored at whole cents even when the change passed in was not.
            ps.setDouble(3, Money.round(delta));
            ps.setDouble(4, Money.round(balanceAfter));
            ps.setString(5, reason);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    public CompletableFuture<TransferResult> transfer(UUID from, UUID to, double amount, String reason) {
        // The debit runs before the credit in one transaction. If the debit fails nothing was
        // written; if the credit fails, the success check rolls the debit back.
        return async(c -> inTransaction(c, tx -> {
            // No expected version is passed, so only the balance decides. E.g. sending 30 from a
            // balance of 20 gives -10 and ends as INSUFFICIENT_FUNDS, as does a sender with no
            // row.
            UpdateResult debit = doBalanceUpdate(tx, from, -amount, null);
            if (!debit.success()) return new TransferResult(TransferResult.Status.INSUFFICIENT_FUNDS, "insufficient_funds");
            // A recipient with no row is created by this credit, with an empty name.
            UpdateResult credit = doBalanceUpdate(tx, to, amount, null);
            if (!credit.success()) return new TransferResult(TransferResult.Status.CONFLICT, "conflict");
            // These ledger rows are written even when reason is null, unlike in updateBalance.
            insertTransaction(tx, from, -amount, debit.newBalance(), reason);
            insertTransaction(tx, to, amount, credit.newBalance(), reason);
            return TransferResult.ok();
        }, TransferResult::success));
    }

    @Override
    public CompletableFuture<List<BalanceEntry>> topBalances(int limit) {
        return async(c -> {
            List<BalanceEntry> out = new ArrayList<>();
            // Players with a null or empty name, such as rows made by a credit before
            // ensurePlayer, are left out of the ranking.
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, name, balance FROM pifu_players "
                    + "WHERE name IS NOT NULL AND name <> '' ORDER BY balance DESC LIMIT ?")) {
                // A limit of zero or less still returns at most one row.
                ps.setInt(1, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new BalanceEntry(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                                Money.round(rs.getDouble("balance"))));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<Optional<LockHandle>> tryLock(String key, Duration ttl) {
        return async(c -> {
            // now both clears expired rows and sets the new expiry, e.g. a 30-second ttl at now =
            // 1000 stores 31000.
            long now = System.currentTimeMillis();
            // A fresh owner per attempt, so closing this handle cannot delete a lock another owner
            // took after this one expired.
            String owner = UUID.randomUUID().toString();
            // An expired lock is cleared first; the primary key then lets only one insert win.
            try (PreparedStatement del = c.prepareStatement("DELETE FROM pifu_locks WHERE lock_key = ? AND expires_at < ?");
                 PreparedStatement ins = c.prepareStatement("INSERT IGNORE INTO pifu_locks (lock_key, owner, expires_at) VALUES (?, ?, ?)")) {
                del.setString(1, key);
                del.setLong(2, now);
                del.executeUpdate();
                ins.setString(1, key);
                ins.setString(2, owner);
                ins.setLong(3, now + ttl.toMillis());
                // INSERT IGNORE affects zero rows when the key is still held by anyone, this
                // process included, which gives an empty Optional.
                return ins.executeUpdate() == 0 ? Optional.empty() : Optional.of(new MySqlLockHandle(key, owner));
            }
        });
    }

    @Override
    public Subscription subscribe(String channel, Consumer<byte[]> listener) {
        return () -> {};
    }

    /** Handle for a lock row; close deletes the row only while this owner still holds it. */
    private final class MySqlLockHandle implements LockHandle {
        private final String key;
        private final String owner;
        /**
         * volatile so isHeld on another thread sees close's update. It reflects only this handle's
         * own release, not expiry in the table.
         */
        private volatile boolean held = true;

        MySqlLockHandle(String key, String owner) {
            this.key = key;
            this.owner = owner;
        }

        @Override
        public boolean isHeld() {
            return held;
        }

        @Override
        public void close() {
            // Later calls return at once, so the delete runs at most once.
            if (!held) return;
            // Cleared before the delete, so the handle reads as released even if the delete fails.
            held = false;
            // Takes a connection straight from the pool on the calling thread rather than through
            // async, so close blocks until the delete finishes.
            try (Connection c = dataSource.getConnection();
                 PreparedStatement ps = c.prepareStatement("DELETE FROM pifu_locks WHERE lock_key = ? AND owner = ?")) {
                ps.setString(1, key);
                ps.setString(2, owner);
                ps.executeUpdate();
            } catch (SQLException e) {
                // A database error reaches the caller of close as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }
}

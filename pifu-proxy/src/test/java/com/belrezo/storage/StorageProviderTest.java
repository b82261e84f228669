/*
 * The storage rules on SQLite and, tried directly, on this machine's MariaDB: balances and
 * their versions, the ledger, transfers, the ranking, finding by name, and expiring locks.
 */
package com.belrezo.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrezo.api.BalanceEntry;
import com.belrezo.api.LockHandle;
import com.belrezo.api.StorageConfig;
import com.belrezo.api.StorageProvider;
import com.belrezo.api.TransferResult;
import com.belrezo.api.UpdateResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class StorageProviderTest {
    /**
     * A local MariaDB database named test, reached as root with an empty password, both here and
     * in ledgerRows.
     */
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test";
    private StorageProvider provider;

    /**
     * JUnit calls this once per test method, before both of its runs: the three tables are dropped
     * so the MySQL run starts empty, and the SQLite file sits in a fresh temporary folder.
     */
    static Stream<StorageConfig> storages() throws Exception {
        try (Connection c = DriverManager.getConnection(MYSQL_URL, "root", ""); Statement st = c.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS pifu_players, pifu_transactions, pifu_locks");
        }
        Path file = Files.createTempDirectory("pifu").resolve("pifu.db");
        return Stream.of(StorageConfig.sqlite(file.toString()), StorageConfig.mysql("127.0.0.1", 3306, "test", "root", "", 4));
    }

    /**
     * The provider is kept in the field so that close() shuts down whichever one was opened last;
     * init is joined so the schema exists before the test goes on.
     */
    private StorageProvider open(StorageConfig config) {
        provider = StorageProviders.create(config);
        provider.init(config).join();
        return provider;
    }

    @AfterEach
    void close() {
        // In keepsBalancesLedgerAndRanking this is the provider reopened at the end, since the
        // first one was already shut down.
        provider.shutdown().join();
    }

    /**
     * Counts ledger rows through a JDBC connection of its own, apart from the provider, picking
     * the URL by the config's type.
     */
    private static int ledgerRows(StorageConfig config) throws Exception {
        try (Connection c = config.type().equals("mysql") ? DriverManager.getConnection(MYSQL_URL, "root", "")
                : DriverManager.getConnection("jdbc:sqlite:" + config.file());
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pifu_transactions")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @ParameterizedTest
    @MethodSource("storages")
    void keepsBalancesLedgerAndRanking(StorageConfig config) throws Exception {
        StorageProvider p = open(config);
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID(), unnamed = UUID.randomUUID();

        // A player with no row cannot be debited at version 0, and the failed call creates no row,
        // as the next line checks.
        assertFalse(p.updateBalance(steve, -5, 0, "t").join().success(), "a missing player cannot be debited");
        assertEquals(Optional.empty(), p.loadPlayer(steve).join());
        // A first credit at version 0 creates the row at version 1; the stored balance is rounded
        // to cents, so 10.005 reads back as 10.01.
        UpdateResult credit = p.updateBalance(steve, 10.005, 0, "t").join();
        assertTrue(credit.success());
        assertEquals(1, credit.newVersion());
        assertEquals(10.01, p.getBalance(steve).join());
        // Debiting 20 from 10.01 fails and reports the unchanged balance.
        UpdateResult overdraft = p.updateBalance(steve, -20, 1, "t").join();
        assertFalse(overdraft.success());
        assertEquals(10.01, overdraft.newBalance());
        // A zero change still succeeds and moves version 1 to 2; it also writes a ledger row,
        // counted at the end.
        assertEquals(2, p.updateBalance(steve, 0, 1, "t").join().newVersion());
        // Version 1 is stale now that the row is at version 2, so the credit is refused.
        assertFalse(p.updateBalance(steve, 5, 1, "t").join().success(), "a stale version");

        p.ensurePlayer(steve, "Steve").join();
        p.ensurePlayer(alex, "Alex").join();
        // This player has a balance but was never given a name.
        p.updateBalance(unnamed, 50, 0, "t").join();
        // The lookup ignores case: "steve" finds the player saved as "Steve".
        assertEquals(Optional.of(steve), p.findPlayerByName("steve").join());
        // An empty name finds nobody, although one player has no name.
        assertEquals(Optional.empty(), p.findPlayerByName("").join());
        assertEquals(Optional.empty(), p.findPlayerByName("Nobody").join());

        assertTrue(p.transfer(steve, alex, 4, "pay").join().success());
        assertEquals(TransferResult.Status.INSUFFICIENT_FUNDS, p.transfer(steve, alex, 100, "pay").join().status());
        // Alex giving -100 means a debit that adds 100 to Alex and a credit that would take 100
        // from Steve's 6.01; the credit fails, and the balances checked next show nothing of this
        // transfer was kept.
        assertEquals(TransferResult.Status.CONFLICT, p.transfer(alex, steve, -100, "pay").join().status(), "the credit fails");
        assertEquals(6.01, p.getBalance(steve).join());
        assertEquals(4.0, p.getBalance(alex).join());
        // The ranking runs from high to low and leaves out the unnamed player even though its 50
        // is the largest balance.
        assertEquals(List.of(new BalanceEntry(steve, "Steve", 6.01), new BalanceEntry(alex, "Alex", 4.0)), p.topBalances(10).join());
        assertEquals(List.of(new BalanceEntry(steve, "Steve", 6.01)), p.topBalances(1).join());
        // Failed updates and failed transfers add no ledger rows.
        assertEquals(5, ledgerRows(config), "credit, zero change, unnamed credit and both sides of the transfer");

        // Twenty writes are queued without waiting; shutdown is joined before them, and reopening
        // must still find the last one.
        List<CompletableFuture<Void>> queued = IntStream.range(0, 20).mapToObj(i -> p.ensurePlayer(UUID.randomUUID(), "Queued" + i)).toList();
        p.shutdown().join();
        CompletableFuture.allOf(queued.toArray(CompletableFuture[]::new)).join();
        assertTrue(open(config).findPlayerByName("Queued19").join().isPresent(), "writes queued before shutdown are kept");
    }

    @ParameterizedTest
    @MethodSource("storages")
    void locksUntilReleasedOrExpired(StorageConfig config) throws Exception {
        StorageProvider p = open(config);
        LockHandle lock = p.tryLock("k", Duration.ofMinutes(1)).join().orElseThrow();
        // A second tryLock on a held key yields an empty Optional rather than waiting.
        assertTrue(p.tryLock("k", Duration.ofMinutes(1)).join().isEmpty());
        lock.close();
        assertFalse(lock.isHeld());
        assertTrue(p.tryLock("k", Duration.ofMinutes(1)).join().isPresent());
        // A lock of 1 ms has run out after the 20 ms sleep.
        LockHandle expired = p.tryLock("short", Duration.ofMillis(1)).join().orElseThrow();
        Thread.sleep(20);
        assertTrue(p.tryLock("short", Duration.ofMinutes(1)).join().isPresent(), "an expired lock is taken over");
        // Closing the handle of an expired lock must not free the key, which now belongs to its
        // new owner.
        expired.close();
        assertTrue(p.tryLock("short", Duration.ofMinutes(1)).join().isEmpty(), "the new owner keeps it");
    }
}

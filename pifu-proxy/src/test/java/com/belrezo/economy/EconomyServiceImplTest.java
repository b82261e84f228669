/* The economy over storage: the result of each change and the events it publishes. */
package com.belrezo.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrezo.api.BalanceChangedEvent;
import com.belrezo.api.StorageConfig;
import com.belrezo.api.StorageProvider;
import com.belrezo.core.DefaultEventBus;
import com.belrezo.storage.SQLiteProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyServiceImplTest {
    @TempDir Path dir;

    @Test
    void publishesEverySuccessfulChange() throws Exception {
        StorageConfig config = StorageConfig.sqlite(dir.resolve("e.db").toString());
        StorageProvider storage = new SQLiteProvider();
        storage.init(config).join();
        DefaultEventBus bus = new DefaultEventBus();
        List<BalanceChangedEvent> events = new CopyOnWriteArrayList<>();
        // The handle is closed further down to check that delivery stops.
        AutoCloseable sub = bus.subscribe(BalanceChangedEvent.class, events::add);
        EconomyServiceImpl economy = new EconomyServiceImpl(storage, bus);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();

        // A fresh account receiving 10 ends at 10.0, so a new account starts from zero.
        assertEquals(10.0, economy.deposit(a, 10, "d").join().newBalance());
        // Withdrawing 30 from 10 fails, and the expected event list below has no entry with reason
        // "w". A failed change therefore publishes nothing.
        assertFalse(economy.withdraw(a, 30, "w").join().success());
        // Setting 4 over a balance of 10 publishes the change as a delta: 4 - 10 = -6.
        assertEquals(4.0, economy.setBalance(a, 4, "s").join().newBalance());
        // The transfer moves a from 4 to 1 and b from 0 to 3. This publishes two events with
        // reason "pay", the payer's first.
        assertTrue(economy.transfer(a, b, 3, "pay").join().success());
        assertTrue(economy.has(b, 3).join());
        // The fields are player, new balance, delta and reason, and the list must match in publish
        // order.
        assertEquals(List.of(new BalanceChangedEvent(a, 10, 10, "d"), new BalanceChangedEvent(a, 4, -6, "s"),
                new BalanceChangedEvent(a, 1, -3, "pay"), new BalanceChangedEvent(b, 3, 3, "pay")), events);

        sub.close();
        // The deposit is still booked. Only the closed listener misses its event.
        economy.deposit(b, 1, "d").join();
        assertEquals(4, events.size(), "a closed subscription hears nothing");
        storage.shutdown().join();
    }
}

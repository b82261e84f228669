/* The Vault economy provider the bridge registers. */
package com.belrezo.bridge;

import static com.belrezo.bridge.NetworkFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Calls the registered Vault provider directly and checks each EconomyResponse.
 */
class VaultEconomyTest {

    /**
     * The four fields are compared as one list so a failure shows all of them; String.valueOf
     * turns a null error into "null" on both sides.
     */
    private static void assertResponse(EconomyResponse r, ResponseType type, double amount, double balance, String error) {
        assertEquals(List.of(type, amount, balance, String.valueOf(error)), List.of(r.type, r.amount, r.balance, String.valueOf(r.errorMessage)));
    }

    @Test
    void movesMoneyThroughTheProxyAndAnswersFromTheCache() throws Exception {
        // The currency has one fractional digit and separate singular and plural names, which
        // format() uses below.
        String currency = "currency:\n  singular: Coin\n  plural: Coins\n  fractional-digits: 1\n";
        try (NetworkFixture f = NetworkFixture.start(currency, true)) {
            Player steve = f.join("Steve", "en_us");
            Economy econ = f.server.getRegistration(Economy.class).getProvider();
            assertResponse(econ.depositPlayer(steve, 20), ResponseType.SUCCESS, 20.0, 20.0, null);
            // A failed withdrawal reports amount 0 and the unchanged balance of 20.
            assertResponse(econ.withdrawPlayer("Steve", 50), ResponseType.FAILURE, 0.0, 20.0, "Insufficient funds");
            assertResponse(econ.withdrawPlayer(steve, -1), ResponseType.FAILURE, 0.0, 20.0, "Negative amount");
            // An unknown player fails with balance 0.
            assertResponse(econ.depositPlayer("Nobody", 1), ResponseType.FAILURE, 0.0, 0.0, "Unknown player");
            assertTrue(econ.has(steve, 20));
            assertFalse(econ.has("Steve", 20.5));
            // With the cache cleared, getBalance asks the proxy over RPC and stores the answer in
            // the cache again.
            f.bridge.cache().clear();
            assertEquals(20.0, econ.getBalance(steve), "asked over RPC");
            assertTrue(f.bridge.cache().contains(uuid("Steve")));
            // Formatting uses one digit and the singular name for 1 and the plural name for 2.5.
            assertEquals("1.0 Coin", econ.format(1));
            assertEquals("2.5 Coins", econ.format(2.5));
            assertEquals(ResponseType.NOT_IMPLEMENTED, econ.createBank("bank", steve).type);

            // After the proxy shuts down, a deposit fails with no response and reports the cached
            // balance of 20.
            f.proxy.fire(new ProxyShutdownEvent());
            assertResponse(econ.depositPlayer(steve, 1), ResponseType.FAILURE, 0.0, 20.0, "Economy backend did not respond");
        }
    }
}

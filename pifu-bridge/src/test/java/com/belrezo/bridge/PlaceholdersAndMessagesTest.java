/* Placeholders from the cache, and messages per locale, forced or overridden. */
package com.belrezo.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrezo.stub.paper.PlaceholderAPIPlugin;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Checks PlaceholderAPI output and which language a message comes from.
 */
class PlaceholdersAndMessagesTest {

    @Test
    void rendersCurrencyAndCachedBalances() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            Player steve = f.join("Steve", "zh_cn");
            f.join("Alex", "en_us");
            // The test waits for the push to Alex, so the cache holds 7.5 before the placeholders
            // are rendered.
            f.run("console", "/eco give Alex 7.5");
            f.awaitOut("[Alex] [Pifu] Your balance is now 7.50 金币");
            // Renders the currency name, Steve's own 0.00, Alex's 7.50, an empty value for an
            // unknown player, and an unknown placeholder left unchanged.
            assertEquals("金币 0.00 7.50 [] %pifu_unknown%", PlaceholderAPIPlugin.setPlaceholders(steve,
                    "%pifu_currency% %pifu_balance% %pifu_balance_Alex% [%pifu_balance_Nobody%] %pifu_unknown%"));
        }
    }

    @Test
    void forcedLanguageAndOverrides() throws Exception {
        // language: en_US forces English even though Steve's client uses zh_cn.
        try (NetworkFixture f = NetworkFixture.start("language: en_US\n", true)) {
            Files.createDirectories(NetworkFixture.DATA.resolve("lang"));
            // The override file sets only balance.self; the pay usage line still comes from the
            // bundled English messages.
            Files.writeString(NetworkFixture.DATA.resolve("lang/messages_en_US.yml"), "balance:\n  self: \"Wallet: {0}\"\n");
            // The reload runs before the join so the override is in effect when Steve uses
            // /balance.
            f.run("console", "/pfadmin reload");
            f.join("Steve", "zh_cn");
            f.run("Steve", "/balance");
            f.run("Steve", "/pay");
            f.awaitOut("[Steve] [Pifu] Wallet: 0.00 Coins", "[Steve] [Pifu] Usage: /pay <player> <amount>");
        }
    }
}

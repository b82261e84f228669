/* Message bundles: client locale, forced language, overrides and fallbacks. */
package com.belrezo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrezo.stub.velocity.StubProxy;
import com.velocitypowered.api.proxy.Player;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
    @TempDir Path lang;

    @Test
    void followsTheClientUnlessALanguageIsForcedAndTakesOverrides() throws Exception {
        // Whatever the stub proxy prints is dropped, and the lobby server ignores incoming data.
        StubProxy proxy = new StubProxy(line -> { });
        proxy.registerServer("lobby", (player, channel, data) -> { });
        Player steve = proxy.join("Steve", UUID.randomUUID(), Locale.CHINA, "lobby");
        Player alex = proxy.join("Alex", UUID.randomUUID(), Locale.UK, "lobby");
        // This overrides a single key, for en_US only. The bundled text is used for every other
        // key and language.
        Files.writeString(lang.resolve("messages_en_US.yml"), "update:\n  balance: \"Now {0}\"\n");

        // With "auto", each player gets the client's locale. Alex joins with Locale.UK and still
        // gets the en_US override, as the next assertion shows.
        Messages auto = new Messages(lang, "auto");
        assertEquals("[Pifu] 你的余额已更新:5", StubProxy.plain(auto.message(steve, "update.balance", 5)));
        assertEquals("[Pifu] Now 5", StubProxy.plain(auto.message(alex, "update.balance", 5)));
        // The console has no client locale and gets the Chinese text under "auto".
        assertEquals("[Pifu] 已停止。", auto.console("console.stopped"));
        // A key found in no bundle comes back as the key itself.
        assertEquals("no.such.key", auto.get("en_US", "no.such.key"));

        // A forced language applies to every player, so Alex gets the same Chinese line Steve got
        // above.
        Messages forced = new Messages(lang, "zh-TW");
        assertEquals("[Pifu] 你的余额已更新:5", StubProxy.plain(forced.message(alex, "update.balance", 5)));
        // reload changes the forced language in place, and "en" selects the English text.
        forced.reload("en");
        assertEquals("[Pifu] Stopped.", forced.console("console.stopped"));
    }
}

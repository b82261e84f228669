/* /balance, /pay, /baltop, joins and balance pushes through the proxy. */
package com.belrezo.bridge;

import static com.belrezo.bridge.NetworkFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * Drives player commands end to end through the proxy plug-in, the plugin-message link and the
 * bridge cache.
 */
class PlayerCommandsTest {

    @Test
    void joinRegistersThePlayerAndPushesReachThem() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            f.join("Steve", "zh_cn");
            // The proxy's own top command lists Steve, which shows the join registered him on the
            // proxy.
            f.proxy.dispatch(f.proxy.console(), "/pifu:eco top");
            f.awaitOut("[proxy] [Pifu] #1 Steve - 0.00");
            // The give is pushed to Steve's client and written into the cache, which then holds
            // 100.
            f.run("console", "/eco give Steve 100");
            f.awaitOut("[Steve] [Pifu] 你的余额已更新:100.00 金币");
            assertEquals(100.0, f.bridge.cache().getOrZero(uuid("Steve")));
            // A sync message sent by the client claims a balance of 1000000; the cache stays at
            // 100 because the proxy does not pass it on to the server.
            f.proxy.clientSend(uuid("Steve"), "pifu:sync", ("{\"type\":\"balance\",\"target\":\"" + uuid("Steve")
                    + "\",\"payload\":\"{\\\"newValue\\\":1000000}\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals(100.0, f.bridge.cache().getOrZero(uuid("Steve")), "a client's own sync message stays at the proxy");
            f.run("Steve", "/balance");
            f.awaitOut("[Steve] [Pifu] 你的余额:100.00 金币");
            // /balance refuses a sender that is not a player.
            f.run("console", "/balance");
            f.awaitOut("[console] [Pifu] 只有玩家可以使用此命令。");
        }
    }

    @Test
    void aRequestNobodyAnswersFailsInTime() throws Exception {
        // With a 200 ms timeout and no player online to carry the plugin message, the reply future
        // fails with a TimeoutException wrapped in an ExecutionException; get() waits at most 5 s.
        try (NetworkFixture f = NetworkFixture.start("vault:\n  request-timeout-ms: 200\n", false)) {
            var reply = new RequestManager(f.bridge).send(new CommandRequest(null, "balance", uuid("Steve").toString(), null, 0));
            ExecutionException e = assertThrows(ExecutionException.class, () -> reply.get(5, TimeUnit.SECONDS), "no player online to carry it");
            assertInstanceOf(TimeoutException.class, e.getCause());
        }
    }

    @Test
    void paysAndRanks() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            f.join("Steve", "zh_cn");
            f.join("Alex", "en_us");
            // Steve gets 100 and pays 25, leaving Steve at 75 and Alex at 25.
            f.run("console", "/eco give Steve 100");
            f.run("Steve", "/pay Alex 25");
            f.awaitOut("[Steve] [Pifu] 已向 Alex 支付 25.00 金币。", "[Alex] [Pifu] You received 25.00 金币 from Steve.",
                    "[Alex] [Pifu] Your balance is now 25.00 金币");
            // baltop 1 lists only the top entry, Steve with 75.00.
            f.run("Alex", "/baltop 1");
            f.awaitOut("[Alex] [Pifu] Richest players (top 1)", "[Alex] [Pifu] #1 Steve - 75.00 金币");
            // "/pay a" offers Alex; the amount argument offers no completions.
            assertEquals(List.of("Alex"), f.server.tabComplete(f.server.getPlayerExact("Steve"), "/pay a"));
            assertEquals(List.of(), f.server.tabComplete(f.server.getPlayerExact("Steve"), "/pay Alex "));
        }
    }

    @Test
    void refusesBadPayments() throws Exception {
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            f.join("Alex", "en_us");
            f.join("Steve", "en_us");
            // Alex's balance is 0, so each line fails in order: missing amount, not a number,
            // negative, paying himself by lowercase name, not enough money, unknown player.
            f.run("Alex", "/pay Steve");
            f.run("Alex", "/pay Steve ten");
            f.run("Alex", "/pay Steve -1");
            f.run("Alex", "/pay alex 1");
            f.run("Alex", "/pay Steve 5");
            f.run("Alex", "/pay Nobody 5");
            f.awaitOut("[Alex] [Pifu] Usage: /pay <player> <amount>", "[Alex] [Pifu] The amount must be a number.",
                    "[Alex] [Pifu] The amount must be greater than 0.", "[Alex] [Pifu] You can't pay yourself.",
                    "[Alex] [Pifu] You don't have enough money.", "[Alex] [Pifu] That player could not be found.");
        }
    }
}

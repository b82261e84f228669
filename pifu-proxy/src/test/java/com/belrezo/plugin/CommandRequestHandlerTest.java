/* Backend requests on pifu:req and the balance pushes on pifu:sync. */
package com.belrezo.plugin;

import static com.belrezo.plugin.ProxyFixture.ALEX;
import static com.belrezo.plugin.ProxyFixture.STEVE;
import static com.belrezo.plugin.ProxyFixture.req;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CommandRequestHandlerTest {

    /**
     * Replies are recorded as "channel player json". The reply must go to Steve and carry ok,
     * balance and message in that order, with the balance in Java's double form, such as 50.0.
     */
    private static void assertReply(String reply, boolean ok, double balance, String message) {
        assertTrue(reply.startsWith("pifu:resp " + STEVE), reply);
        assertTrue(reply.contains("\"ok\":" + ok + ",\"balance\":" + balance + ",\"message\":\"" + message + "\""), reply);
    }

    @Test
    void answersBalanceChangesAndTop() throws Exception {
        try (ProxyFixture f = ProxyFixture.start(null)) {
            // The account is created over the RPC socket with the name Steve, which the top reply
            // below prints.
            ProxyFixture.rpc(req("e1", "ensure", STEVE, "Steve", 0));
            assertReply(f.request(req("d1", "deposit", STEVE, null, 50)), true, 50.0, "OK");
            // 80 is more than the 50 held, so the request is refused and the reply still reports
            // 50.0.
            assertReply(f.request(req("w1", "withdraw", STEVE, null, 80)), false, 50.0, "NO_FUNDS");
            // 50 - 20 = 30, the balance that balance and top report next.
            assertReply(f.request(req("w2", "withdraw", STEVE, null, 20)), true, 30.0, "OK");
            assertReply(f.request(req("b1", "balance", STEVE, null, 0)), true, 30.0, "OK");
            // For top, the entries go in the message field with two decimals, and the balance
            // field is 0.0.
            assertReply(f.request(req("t1", "top", STEVE, null, 5)), true, 0.0, "30.00 Steve");
            // An unknown type is answered with ok false and INVALID_TYPE rather than dropped.
            assertReply(f.request(req("x1", "bogus", STEVE, null, 0)), false, 0.0, "INVALID_TYPE");
            // Every change went to the backend on pifu:sync.
            assertTrue(f.sent.stream().anyMatch(s -> s.startsWith("pifu:sync") && s.contains("\"target\":\"" + STEVE)
                    && s.contains("\\\"newValue\\\":30.0")), f.sent.toString());
        }
    }

    @Test
    void paysOnlineAndStoredPlayersAndPushesBothBalances() throws Exception {
        // Each test starts a fresh plugins/pifu, so Steve begins at zero here.
        try (ProxyFixture f = ProxyFixture.start(null)) {
            f.request(req("d1", "deposit", STEVE, null, 100));
            // The lower-case "alex" still finds the online player Alex, and a pay reply reports
            // balance 0.0.
            assertReply(f.request(req("p1", "pay", STEVE, "alex", 30)), true, 0.0, "OK");
            // The receiver is told in his own client language, English for Alex.
            f.awaitOut("[Alex] [Pifu] You received 30.00 金币 from Steve.");
            // The sync payload is a JSON string inside the JSON message, hence the escaped quotes.
            // One push for each side of the payment is expected.
            ProxyFixture.await("both pushes", () -> f.sent.stream().filter(s -> s.startsWith("pifu:sync")
                    && (s.contains("\"target\":\"" + STEVE) || s.contains("\"target\":\"" + ALEX))
                    && s.contains("\\\"reason\\\":\\\"pay\\\"")).count() == 2);
            UUID bob = UUID.randomUUID();
            // Bob never joins. Once ensure has stored him, pay can still find him by name, here
            // given in capitals.
            ProxyFixture.rpc(req("e1", "ensure", bob, "Bob", 0));
            assertReply(f.request(req("p2", "pay", STEVE, "BOB", 10)), true, 0.0, "OK");
            // 100 - 30 - 10 = 60.
            assertReply(f.request(req("b1", "balance", STEVE, null, 0)), true, 60.0, "OK");
        }
    }

    @Test
    void refusesBadPaymentsAndReplays() throws Exception {
        try (ProxyFixture f = ProxyFixture.start(null)) {
            // The tests in this class each begin with a fresh store, so Steve holds exactly 5
            // after this deposit.
            f.request(req("d1", "deposit", STEVE, null, 5));
            // Paying oneself by name is refused before any funds check.
            assertReply(f.request(req("p1", "pay", STEVE, "Steve", 1)), false, 0.0, "SELF_TRANSFER");
            assertReply(f.request(req("p2", "pay", STEVE, "Nobody", 1)), false, 0.0, "NOT_FOUND");
            // 6 is more than the 5 held.
            assertReply(f.request(req("p3", "pay", STEVE, "Alex", 6)), false, 0.0, "NO_FUNDS");
            // An amount of 0 is refused with its own code.
            assertReply(f.request(req("p4", "pay", STEVE, "Alex", 0)), false, 0.0, "INVALID_AMOUNT");
            // A request id seen before is dropped, so the deposit is not booked twice.
            f.proxy.receive(STEVE, "pifu:req", req("d1", "deposit", STEVE, null, 5).getBytes());
            // The balance is still 5, not 10, because the replayed d1 was not booked.
            assertReply(f.request(req("b1", "balance", STEVE, null, 0)), true, 5.0, "OK");
            // Only one message with request id d1 went out, so the replay got no reply of its own.
            assertEquals(1, f.sent.stream().filter(s -> s.contains("\"requestId\":\"d1\"")).count());
        }
    }
}

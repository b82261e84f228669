/* The RPC listener: every request type, the secret and the input checks. */
package com.belrezo.plugin;

import static com.belrezo.plugin.ProxyFixture.STEVE;
import static com.belrezo.plugin.ProxyFixture.req;
import static com.belrezo.plugin.ProxyFixture.rpc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RpcServerTest {

    /**
     * Builds the expected reply text with fields in the order requestId, type, ok, balance,
     * message; a null id or type becomes a bare JSON null, and balance prints as a Java double, so
     * 40 gives "40.0".
     */
    private static String reply(String id, String type, boolean ok, double balance, String message) {
        return "{\"requestId\":" + (id == null ? "null" : "\"" + id + "\"") + ",\"type\":" + (type == null ? "null" : "\"" + type + "\"")
                + ",\"ok\":" + ok + ",\"balance\":" + balance + ",\"message\":\"" + message + "\"}";
    }

    @Test
    void servesEveryRequestType() throws Exception {
        // Started with a null config, the listener answers requests that carry no secret, as every
        // request in this test does.
        try (ProxyFixture f = ProxyFixture.start(null)) {
            assertEquals(reply("1", "ensure", true, 0.0, "OK"), rpc(req("1", "ensure", STEVE, "Steve", 0)));
            assertEquals(reply("2", "deposit", true, 40.0, "OK"), rpc(req("2", "deposit", STEVE, null, 40)));
            // The 40 deposited less 15 leaves 25; the next withdrawal of 99 exceeds that, so it
            // fails with NO_FUNDS and the balance stays 25.
            assertEquals(reply("3", "withdraw", true, 25.0, "OK"), rpc(req("3", "withdraw", STEVE, null, 15)));
            assertEquals(reply("4", "withdraw", false, 25.0, "NO_FUNDS"), rpc(req("4", "withdraw", STEVE, null, 99)));
            assertEquals(reply("5", "set", true, 100.0, "OK"), rpc(req("5", "set", STEVE, null, 100)));
            assertEquals(reply("6", "balance", true, 100.0, "OK"), rpc(req("6", "balance", STEVE, null, 0)));
            // A top request puts the ranking line, amount with two decimals then name, into
            // message and reports balance 0.0.
            assertEquals(reply("7", "top", true, 0.0, "100.00 Steve"), rpc(req("7", "top", STEVE, null, 3)));
        }
    }

    @Test
    void checksTheSecretAndTheInput() throws Exception {
        try (ProxyFixture f = ProxyFixture.start("rpc:\n  secret: s3cret\n")) {
            // Once a secret is configured, an unsigned request is refused with UNAUTHORIZED.
            assertEquals(reply("1", "balance", false, 0.0, "UNAUTHORIZED"), rpc(req("1", "balance", STEVE, null, 0)));
            // Put in place of a request's closing brace to add the secret field; replace swaps
            // every brace, so this suits only a flat object.
            String signed = ",\"secret\":\"s3cret\"}";
            // Text that is not JSON gets a reply whose requestId and type are null.
            assertEquals(reply(null, null, false, 0.0, "BAD_REQUEST"), rpc("not json"));
            assertEquals(reply("2", "balance", false, 0.0, "INVALID_UUID"),
                    rpc("{\"requestId\":\"2\",\"type\":\"balance\",\"from\":\"nope\"" + signed));
            assertEquals(reply("3", "deposit", false, 0.0, "INVALID_AMOUNT"),
                    rpc(req("3", "deposit", STEVE, null, -1).replace("}", signed)));
            assertEquals(reply("4", "bogus", false, 0.0, "INVALID_TYPE"), rpc(req("4", "bogus", STEVE, null, 0).replace("}", signed)));
            // A replayed request id gets the first answer again and changes nothing.
            String deposit = req("5", "deposit", STEVE, null, 7).replace("}", signed);
            assertEquals(reply("5", "deposit", true, 7.0, "OK"), rpc(deposit));
            assertEquals(reply("5", "deposit", true, 7.0, "OK"), rpc(deposit));
            // A balance of 7 shows that the replay did not deposit a second time.
            assertEquals(reply("6", "balance", true, 7.0, "OK"), rpc(req("6", "balance", STEVE, null, 0).replace("}", signed)));
        }
    }
}

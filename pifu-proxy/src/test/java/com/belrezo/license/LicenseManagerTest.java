/*
 * Every way a licence key fails leaves the proxy on the free tier and notes it. Keys signed
 * here come from a throwaway key pair and are checked against its own public key, so each case
 * reaches the rule it tests; none of them is ever accepted.
 */
package com.belrezo.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {
    @TempDir Path dir;

    /**
     * Free tier is checked three ways: no premium entitlement, no payload kept, and
     * last-result=free written to license-state.properties in dir.
     */
    private void assertFree(LicenseManager m) throws Exception {
        assertFalse(m.entitlement().isPremium());
        assertNull(m.payload());
        assertTrue(Files.readString(dir.resolve("license-state.properties")).contains("last-result=free"));
    }

    /**
     * The token is the URL-safe, unpadded Base64 of the JSON bytes, a dot, then the Ed25519
     * signature over exactly those bytes, also URL-safe and unpadded.
     */
    private static String sign(KeyPair keys, String json) throws Exception {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(keys.getPrivate());
        s.update(payload);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(payload) + "." + b64.encodeToString(s.sign());
    }

    /**
     * This builds the JSON text by hand, so a value containing a quote would break it.
     */
    private static String payload(String product, String serverId, long expires) {
        return "{\"product\":\"" + product + "\",\"edition\":\"pro\",\"serverId\":\"" + serverId
                + "\",\"issued\":1,\"expires\":" + expires + ",\"features\":[\"*\"]}";
    }

    @Test
    void missingMalformedAndForeignKeysGiveTheFreeTier() throws Exception {
        // An empty key, a string with no dot and a string with three dot-separated parts all end
        // on the free tier.
        assertFree(LicenseManager.load(dir, "", "node-1"));
        assertFree(LicenseManager.load(dir, "not-a-token", "node-1"));
        assertFree(LicenseManager.load(dir, "a.b.c", "node-1"));
        // load takes no public key, so this token, signed by a fresh pair and otherwise naming the
        // right product and server, fails on its signature.
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        assertFree(LicenseManager.load(dir, sign(other, payload("pifu", "node-1", 0)), "node-1"));
    }

    @Test
    void anotherProductServerOrAnExpiredKeyGiveTheFreeTier() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // loadWithKey gets the public key in its encoded form as standard padded Base64, unlike
        // the URL-safe token parts.
        String pub = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // One minute before now, in epoch seconds, the unit the expires field is compared in here.
        long past = Instant.now().getEpochSecond() - 60;
        // Each of the four tokens below is correctly signed and differs in one field: the product,
        // the server id in the token, an empty local server id, or an expiry already passed.
        assertFree(LicenseManager.loadWithKey(dir, sign(keys, payload("other", "node-1", 0)), "node-1", pub));
        assertFree(LicenseManager.loadWithKey(dir, sign(keys, payload("pifu", "node-2", 0)), "node-1", pub));
        assertFree(LicenseManager.loadWithKey(dir, sign(keys, payload("pifu", "node-1", 0)), "", pub));
        assertFree(LicenseManager.loadWithKey(dir, sign(keys, payload("pifu", "node-1", past)), "node-1", pub));
        // The signature is valid but the payload is not JSON, so parsing yields null instead of a
        // payload.
        assertNull(LicenseKeys.parseWithKey(sign(keys, "{broken"), pub));
    }
}

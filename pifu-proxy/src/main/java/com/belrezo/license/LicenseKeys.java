/*
 * Reads a licence token: base64url of the payload JSON, a dot, then base64url of the Ed25519
 * signature over those payload bytes. The signature is checked against the X.509 public key given
 * in base64 before the JSON is read into a LicensePayload; a token of any other form, a bad
 * signature or unreadable JSON gives null.
 */
package com.belrezo.license;

import com.belrezo.libs.jackson.databind.ObjectMapper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class LicenseKeys {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LicenseKeys() {}

    public static LicensePayload parseWithKey(String token, String publicKeyB64) {
        try {
            String[] parts = token.trim().split("\\.");
            if (parts.length != 2) return null;
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(payload);
            if (!verifier.verify(signature)) return null;
            return MAPPER.readValue(payload, LicensePayload.class);
        } catch (Exception e) {
            return null;
        }
    }
}

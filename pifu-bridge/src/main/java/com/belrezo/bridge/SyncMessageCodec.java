/*
 * Decodes balance sync messages from a two-level JSON form. An outer envelope names the type and
 * the target UUID, and its payload field holds a second JSON document as a string. decodeBalance
 * parses the envelope, checks it, parses the payload text and builds an immutable BalanceUpdate;
 * every failure path returns null.
 */
package com.belrezo.bridge;

import com.belrezo.libs.jackson.databind.JsonNode;
import com.belrezo.libs.jackson.databind.ObjectMapper;

import java.util.UUID;

/**
 * Decodes the JSON sync messages pushed to this node.
 *
 * <p><b>Envelope</b>:
 * <pre>
 *   {
 *     "type": "balance",
 *     "target": "&lt;uuid&gt;",
 *     "payload": "&lt;json-string&gt;"
 *   }
 * </pre>
 * Only {@code type=balance} is decoded; {@code target} is the affected player's
 * UUID. The {@code payload} is a <b>JSON string</b> carrying the type-specific fields.
 *
 * <p>For {@code type=balance}, the payload object holds the post-change snapshot:
 * <pre>
 *   {"newValue": 1500.0, "delta": 500.0, "reason": "DEPOSIT"}
 * </pre>
 *
 * <p>Decoding is defensive: a malformed body or an unknown {@code type} yields
 * {@code null} rather than throwing.
 */
public final class SyncMessageCodec {

    /**
     * Shared by all calls; Jackson supports concurrent reads through a mapper that is not
     * reconfigured, and this one never is.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SyncMessageCodec() {
    }

    /**
     * A decoded balance update.
     */
    public static final class BalanceUpdate {
        /**
         * UUID of the player whose balance changed, taken from the envelope's target field.
         */
        public final UUID uuid;
        /** Post-change balance. */
        public final double newValue;
        /** Signed change. */
        public final double delta;
        /** Operation name ({@code DEPOSIT}/{@code WITHDRAW}/...); a diagnostic hint. */
        public final String reason;

        public BalanceUpdate(UUID uuid, double newValue, double delta, String reason) {
            this.uuid = uuid;
            this.newValue = newValue;
            this.delta = delta;
            this.reason = reason;
        }
    }

    /**
     * Decodes a balance push.
     *
     * <pre>
     *   {
     *     "type": "balance",
     *     "target": "&lt;uuid&gt;",
     *     "payload": "{\"newValue\":1500.0,\"delta\":500.0,\"reason\":\"DEPOSIT\"}"
     *   }
     * </pre>
     *
     * @return the decoded update, or {@code null} if it is not a balance message
     *         with an intact uuid and JSON payload
     */
    public static BalanceUpdate decodeBalance(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            // path never returns null; a missing field reads as an empty string, which the check
            // below rejects for target.
            final String type = root.path("type").asText();
            final String target = root.path("target").asText();

            // type must equal balance exactly, including case, and payload must be present; its
            // value is then read as text.
            if (!("balance".equals(type)) || target.isEmpty() || root.path("payload").isMissingNode()) {
                return null;
            }
            // A target that is not a valid UUID throws here and ends in the catch, returning null.
            UUID uuid = UUID.fromString(target);

            // The payload is parsed a second time because it arrives as a JSON string, not as a
            // nested object.
            JsonNode payload = MAPPER.readTree(root.path("payload").asText());
            // Missing numeric fields read as 0.0 and a missing reason reads as empty, so a payload
            // of {} still yields an update with newValue 0.0.
            final double newValue = payload.path("newValue").asDouble();
            final double delta = payload.path("delta").asDouble();
            final String reason = payload.path("reason").asText();

            return new BalanceUpdate(uuid, newValue, delta, reason);
        } catch (final Exception e) {
            // Any parse or format error becomes null, so callers need only a null check.
            return null;
        }
    }
}

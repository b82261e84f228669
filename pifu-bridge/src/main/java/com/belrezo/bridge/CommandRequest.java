/*
 * Carries one request as JSON. A single shared Jackson mapper reads and writes its public fields
 * directly. toJson() and fromJson() wrap JsonProcessingException in RuntimeException so callers
 * need not catch a checked exception. type picks the operation, and amount means the transfer sum
 * for pay or the row limit for top.
 */
package com.belrezo.bridge;

import com.belrezo.libs.jackson.annotation.JsonAutoDetect;
import com.belrezo.libs.jackson.annotation.PropertyAccessor;
import com.belrezo.libs.jackson.core.JsonProcessingException;
import com.belrezo.libs.jackson.databind.ObjectMapper;

import java.util.UUID;

/** Serialized query/mutation request. */
public final class CommandRequest {

    // Mapper that serializes fields directly, whatever their visibility.
    private static final ObjectMapper MAPPER = createMapper();

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Field visibility ANY makes Jackson use fields of any access level directly, with no
        // getters or setters needed.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        return mapper;
    }

    /** Identifier used to match the response. */
    public String requestId;
    /** Request kind, e.g. balance | pay | top */
    public String type;
    /** UUID of the player initiating the request. */
    public String from;
    /** Target player name/UUID for pay requests; null otherwise. */
    public String target;
    /** Amount (the transfer amount for pay, the row limit for top). */
    public double amount;

    /** Shared secret. */
    public String secret;
    /** Optional context for the request. */
    public String reason;

    /**
     * Jackson's readValue needs a no-argument constructor to build an instance before filling its
     * fields.
     */
    public CommandRequest() {
    }

    public CommandRequest(String requestId, String type, String from, String target, double amount) {
        this.requestId = requestId;
        this.type = type;
        this.from = from;
        this.target = target;
        this.amount = amount;
    }

    public UUID fromUuid() {
        // A null from gives null; a malformed string makes UUID.fromString throw
        // IllegalArgumentException.
        return from == null ? null : UUID.fromString(from);
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static CommandRequest fromJson(String json) {
        try {
            return MAPPER.readValue(json, CommandRequest.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}

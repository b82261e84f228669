/*
 * Carries one reply as JSON, the same form the proxy writes for plugin messages and RPC alike. A
 * single shared Jackson mapper reads its public fields directly; fromJson() wraps
 * JsonProcessingException in RuntimeException. On success message is OK, or the ranking text for
 * top; on failure it is an error code such as NO_FUNDS.
 */
package com.belrezo.bridge;

import com.belrezo.libs.jackson.annotation.JsonAutoDetect;
import com.belrezo.libs.jackson.annotation.PropertyAccessor;
import com.belrezo.libs.jackson.core.JsonProcessingException;
import com.belrezo.libs.jackson.databind.ObjectMapper;

/** Serialized reply to a {@link CommandRequest}. */
public final class CommandResponse {

    private static final ObjectMapper MAPPER = createMapper();

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    /** The request id this reply answers. */
    public String requestId;
    /** Request kind it answers. */
    public String type;
    public boolean ok;
    /** Balance after the operation (0 for top). */
    public double balance;
    /** OK, an error code, or the ranking text for top. */
    public String message;

    public CommandResponse() {
    }

    public static CommandResponse fromJson(String json) {
        try {
            return MAPPER.readValue(json, CommandResponse.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}

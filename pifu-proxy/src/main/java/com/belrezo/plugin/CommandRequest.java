/*
 * Carries one request from a backend to the proxy as JSON. Its public fields are bound directly by
 * a shared ObjectMapper configured for field visibility. toJson and fromJson wrap Jackson's
 * checked exceptions in RuntimeException. fromUuid parses the from field into a UUID.
 */
package com.belrezo.plugin;

import com.belrezo.libs.jackson.annotation.JsonAutoDetect;
import com.belrezo.libs.jackson.annotation.PropertyAccessor;
import com.belrezo.libs.jackson.core.JsonProcessingException;
import com.belrezo.libs.jackson.databind.ObjectMapper;

import java.util.UUID;

/** 后端经插件消息发给代理执行的请求。 */
public final class CommandRequest {

    /**
     * One static mapper shared by every call. A configured ObjectMapper can be used from several
     * threads.
     */
    private static final ObjectMapper MAPPER = createMapper();

    public String requestId;
    /** 操作:balance / deposit / withdraw / pay / top */
    public String type;
    /** 发起者 UUID(balance 的查询目标、deposit/withdraw 的扣/加对象)。 */
    public String from;
    /** pay 的目标玩家名 */
    public String target;
    /**
     * The top request reuses this as the number of entries requested.
     */
    public double amount;
    public String secret;
    /** 操作原因。 */
    public String reason;

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Lets Jackson bind fields of any visibility, without getters or setters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    /**
     * The no-argument constructor lets Jackson create the object before it fills the fields.
     */
    public CommandRequest() {
    }

    /**
     * Leaves secret and reason null.
     */
    public CommandRequest(String requestId, String type, String from,
                          String target, double amount) {
        this.requestId = requestId;
        this.type = type;
        this.from = from;
        this.target = target;
        this.amount = amount;
    }

    public UUID fromUuid() {
        // Throws IllegalArgumentException on a malformed string, unlike
        // CommandRequestHandler.safeUuid, which returns null.
        return from == null ? null : UUID.fromString(from);
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With Jackson's default settings, unknown JSON properties make deserialization fail, and that
     * failure is rethrown unchecked.
     */
    public static CommandRequest fromJson(String json) {
        try {
            return MAPPER.readValue(json, CommandRequest.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}

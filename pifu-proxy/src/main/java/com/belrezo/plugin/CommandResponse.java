/*
 * The proxy's reply to one CommandRequest, written as JSON for pifu:resp and for RPC alike.
 */
package com.belrezo.plugin;

import com.belrezo.libs.jackson.annotation.JsonAutoDetect;
import com.belrezo.libs.jackson.annotation.PropertyAccessor;
import com.belrezo.libs.jackson.core.JsonProcessingException;
import com.belrezo.libs.jackson.databind.ObjectMapper;

/** 代理回给后端的结果(插件消息 pifu:resp 与 RPC 共用)。 */
public final class CommandResponse {

    private static final ObjectMapper MAPPER = createMapper();

    /** 对应请求的 requestId。 */
    public String requestId;
    public String type;
    public boolean ok;
    /** 操作后的余额(top 时为 0)。 */
    public double balance;
    /** OK、错误码,或 top 的排行文本。 */
    public String message;

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    public CommandResponse() {
    }

    public CommandResponse(String requestId, String type, boolean ok, double balance, String message) {
        this.requestId = requestId;
        this.type = type;
        this.ok = ok;
        this.balance = balance;
        this.message = message;
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}

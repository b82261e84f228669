package com.belrezo.license;

import java.time.Instant;
import java.util.List;

/**
 * 授权载荷(验签通过后才可信)。
 *
 * @param product   产品标识,必须为 {@code pifu}
 * @param edition   版本名
 * @param serverId  绑定的服务端节点标识
 * @param issued    签发时间(秒)
 * @param expires   过期时间(秒);{@code <= 0} 表示永久
 * @param features  功能点列表;{@code "*"} 表示全部
 */
public record LicensePayload(String product, String edition, String serverId,
                             long issued, long expires, List<String> features) {

    public boolean unlimited() {
        return expires <= 0;
    }

    public boolean expired(long nowEpochSecond) {
        return !unlimited() && nowEpochSecond > expires;
    }

    public boolean hasFeature(String feature) {
        if (features == null) {
            return false;
        }
        return features.contains("*") || features.contains(feature);
    }

    public String describeExpiry() {
        if (unlimited()) {
            return "永久 / perpetual";
        }
        return Instant.ofEpochSecond(expires).toString();
    }
}

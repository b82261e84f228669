/*
 * Holds the immutable result of a license check: a premium flag, a readable reason and a grace
 * deadline in epoch seconds. Instances come only from the three static factories. premium and free
 * store zero as the deadline, so inGracePeriod is true only for a grace result built with a
 * positive deadline. Feature names and free-tier limits are published as constants for callers.
 */
package com.belrezo.license;

/**
 * 当前实例(服务端)的授权结果。
 *
 * <p>校验失败一律按"免费版"降级处理(付费功能全部不启用)。
 */
public final class Entitlement {

    /**
     * Feature keys that callers pass to allows.
     */
    public static final String FEATURE_CROSS_SERVER = "cross-server";
    public static final String FEATURE_MYSQL = "mysql";
    public static final String FEATURE_AUDIT_LOG = "audit-log";
    public static final String FEATURE_DIAGNOSTICS = "diagnostics";

    /** 宽限天数。 */
    public static final int GRACE_DAYS = 7;
    /** 免费版:最多节点数。 */
    public static final int FREE_MAX_NODES = 2;
    /** 免费版:最多服务器数。 */
    public static final int FREE_MAX_SERVERS = 2;

    private final boolean premium;
    private final String reason;
    /** 宽限截止时间戳(秒);为 0 表示没有宽限。 */
    private final long nowEpochSecond;

    /**
     * Private, so every instance goes through premium, free or grace.
     */
    private Entitlement(boolean premium, String reason, long nowEpochSecond) {
        this.premium = premium;
        this.reason = reason;
        this.nowEpochSecond = nowEpochSecond;
    }

    /**
     * Premium with no grace deadline, so inGracePeriod returns false.
     */
    public static Entitlement premium(String reason) {
        return new Entitlement(true, reason, 0L);
    }

    /**
     * Free result. Its deadline is zero, like premium.
     */
    public static Entitlement free(String reason) {
        return new Entitlement(false, reason, 0L);
    }

    /**
     * Counts as premium and keeps the deadline. The reason text embeds the raw epoch-second
     * number, e.g. 1700000000, not a formatted date.
     */
    public static Entitlement grace(long untilEpochSecond) {
        return new Entitlement(true, "宽限期至 " + untilEpochSecond, untilEpochSecond);
    }

    public boolean isPremium() {
        return premium;
    }

    /** 指定功能是否对当前实例开放。免费版不启用任何付费功能。 */
    public boolean allows(String feature) {
        return premium;
    }

    public String reason() {
        return reason;
    }

    /** 是否正处于宽限期内。 */
    public boolean inGracePeriod() {
        // Zero from premium or free means no grace. A grace value of zero or less also reads as no
        // grace.
        return nowEpochSecond > 0;
    }

    public long graceUntil() {
        return nowEpochSecond;
    }
}

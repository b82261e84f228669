/*
 * Checks a license token offline at startup and turns the outcome into an Entitlement. Each check
 * is recorded in license-state.properties inside the given state directory. loadWithKey runs its
 * checks in a fixed order: blank token, then signature and format through LicenseKeys, then
 * product, then server binding, then expiry. The first failure returns a free manager with a
 * matching reason and a null payload. Only a token that passes every step yields premium together
 * with its parsed payload. Errors reading or writing the state file are swallowed and never change
 * the entitlement.
 */
package com.belrezo.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 授权管理器:离线验签,并把每次校验的结果记录到本地状态文件。
 */
public final class LicenseManager {

    private static final Logger log = LoggerFactory.getLogger("pifu-license");

    private final Path stateFile;
    private final Entitlement entitlement;
    private LicensePayload payload;

    /**
     * Private; instances are built only inside loadWithKey.
     */
    private LicenseManager(Path stateFile, Entitlement entitlement, LicensePayload payload) {
        this.stateFile = stateFile;
        this.entitlement = entitlement;
        this.payload = payload;
    }

    /**
     * 启动期校验入口。校验失败时降级为免费版。
     *
     * @param stateDir  状态文件所在目录
     * @param token     {@code license.key} 字段的原始内容
     * @param serverId  {@code license.server-id} 字段,用于跟授权中的节点标识比对
     */
    public static LicenseManager load(Path stateDir, String token, String serverId) {
        // Passes the built-in base64 public key. loadWithKey is package-private, so code in this
        // package can supply a different key.
        return loadWithKey(stateDir, token, serverId, "MCowBQYDK2VwAyEARz6WDSFN8mdaXx5xuMIMkZKpE546GFybIa0EtTeQ2B0=");
    }

    static LicenseManager loadWithKey(Path stateDir, String token, String serverId, String publicKeyB64) {
        Path stateFile = stateDir.resolve("license-state.properties");
        // Captured once, so the expiry check and the timestamp written to the state file use the
        // same instant.
        long now = Instant.now().getEpochSecond();

        // isBlank also treats a whitespace-only token as unconfigured.
        if (token == null || token.isBlank()) {
            LicenseManager mgr = new LicenseManager(stateFile, Entitlement.free("未配置授权,以免费版运行"), null);
            mgr.rememberFailure(now);
            return mgr;
        }

        // A null result is handled as an invalid signature or a malformed token.
        LicensePayload payload = LicenseKeys.parseWithKey(token, publicKeyB64);
        if (payload == null) {
            log.warn("[Pifu] license.key 校验失败:签名无效或格式错误,以免费版运行。");
            LicenseManager mgr = new LicenseManager(stateFile, Entitlement.free("授权串无效"), null);
            mgr.rememberFailure(now);
            return mgr;
        }
        // The comparison runs on the literal, so a null product fails the check instead of
        // throwing.
        if (!"pifu".equals(payload.product())) {
            log.warn("[Pifu] license.key 不属于本产品({}),以免费版运行。", payload.product());
            LicenseManager mgr = new LicenseManager(stateFile, Entitlement.free("授权不属于本产品"), null);
            mgr.rememberFailure(now);
            return mgr;
        }
        // A null or blank configured id always fails, even if the payload's id is blank too. The
        // log prints a null configured id as an empty string.
        if (serverId == null || serverId.isBlank() || !serverId.equals(payload.serverId())) {
            log.warn("[Pifu] license.server-id 与授权绑定不一致(配置={}, 授权={}),以免费版运行。",
                    serverId == null ? "" : serverId, payload.serverId());
            LicenseManager mgr = new LicenseManager(stateFile, Entitlement.free("服务器标识与授权不一致"), null);
            mgr.rememberFailure(now);
            return mgr;
        }
        // expired compares with a strict greater-than, so a license whose expires equals now still
        // passes. An expires value of zero or less never expires.
        if (payload.expired(now)) {
            log.warn("[Pifu] license 已于 {} 过期,以免费版运行。", payload.describeExpiry());
            LicenseManager mgr = new LicenseManager(stateFile, Entitlement.free("授权已过期"), null);
            mgr.rememberFailure(now);
            return mgr;
        }

        // 校验通过:记录成功状态
        LicenseManager mgr = new LicenseManager(stateFile,
                Entitlement.premium("已授权(到期:" + payload.describeExpiry() + ")"), payload);
        mgr.rememberSuccess(now);
        return mgr;
    }

    /** 当前的授权结果。 */
    public Entitlement entitlement() {
        return entitlement;
    }

    /** 解析出的授权载荷(免费版时为 null)。 */
    public LicensePayload payload() {
        return payload;
    }

    /**
     * Starts from an empty Properties instead of reading the file, so keys from earlier runs, such
     * as last-attempt, are not carried over.
     */
    private void rememberSuccess(long now) {
        Properties p = new Properties();
        p.setProperty("last-success", Long.toString(now));
        p.setProperty("last-result", "premium");
        save(p);
    }

    /**
     * Reads the existing file first, so a last-success value from an earlier run survives failed
     * checks.
     */
    private void rememberFailure(long now) {
        Properties p = read();
        p.setProperty("last-attempt", Long.toString(now));
        p.setProperty("last-result", "free");
        save(p);
    }

    /**
     * Returns an empty Properties when the file is missing or cannot be parsed.
     */
    private Properties read() {
        Properties p = new Properties();
        if (Files.exists(stateFile)) {
            try (InputStream in = Files.newInputStream(stateFile)) {
                p.load(in);
            } catch (IOException ignored) {
                // 状态文件损坏就当没有,不影响主流程
            }
        }
        return p;
    }

    private void save(Properties p) {
        try {
            // Creates the state directory on first run. stateFile was resolved from stateDir, so
            // getParent is not null.
            Files.createDirectories(stateFile.getParent());
            try (OutputStream out = Files.newOutputStream(stateFile)) {
                p.store(out, "pifu license state");
            }
        } catch (IOException e) {
            // Logged only at debug level, so a read-only directory does not produce warnings on
            // each startup.
            log.debug("[Pifu] 无法写入授权状态文件: {}", e.toString());
        }
    }
}

/* Start-up, shutdown, bad configurations and bStats of the proxy plug-in. */
package com.belrezo.plugin;

import static com.belrezo.plugin.ProxyFixture.DIR;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PifuVelocityPluginTest {

    /**
     * This reads the private static instance field of Metrics. The assertions treat null as bStats
     * not running.
     */
    private static Object metrics() throws Exception {
        Field f = Metrics.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    void startsWithTheBundledConfigAndStops() throws Exception {
        // A null config lets the plug-in write its bundled config.yml, which the next lines check.
        try (ProxyFixture f = ProxyFixture.start(null)) {
            ProxyFixture.awaitLog("[Pifu] 已启动,存储:sqlite");
            assertTrue(Files.readString(DIR.resolve("config.yml")).contains("type: sqlite"));
            assertTrue(Files.readString(DIR.resolve("license-state.properties")).contains("last-result=free"));
            assertTrue(Files.exists(DIR.resolve("pifu.db")));
            // dispatch returns true only for a registered command, here the long alias of the
            // admin command.
            assertTrue(f.proxy.dispatch(f.proxy.console(), "/pifu:economy"), "admin command registered");
            assertNotNull(metrics(), "bStats started");
            // bStats keeps its own config under plugins/bStats in the working directory, not under
            // plugins/pifu.
            assertTrue(Files.exists(Path.of("plugins", "bStats", "config.txt")));
            // The request channel is registered and the handler answers on pifu:resp.
            f.request("{\"requestId\":\"r1\",\"type\":\"balance\",\"from\":\"" + ProxyFixture.STEVE + "\"}");
        }
        // Leaving the try block fires ProxyShutdownEvent, and these lines only appear once
        // shutdown has run.
        ProxyFixture.awaitLog("[Pifu] RPC 已停止。");
        ProxyFixture.awaitLog("[Pifu] 已停止。");
        // The Metrics instance is cleared again on shutdown.
        assertNull(metrics(), "bStats stopped");
    }

    @Test
    void badConfigurationLogsTheFailureAndKeepsTheProxyRunning() throws Exception {
        // Refused while the bootstrap is built, before any messages: the fixed bilingual lines.
        try (ProxyFixture f = ProxyFixture.start("storage:\n  type: mysql\n")) {
            // On the free tier, mysql storage is refused while the bootstrap is built, so the
            // error line is bilingual.
            ProxyFixture.awaitLog("[Pifu] 启动失败 / startup failed: storage.type=mysql 为专业版功能");
            ProxyFixture.awaitLog("[Pifu] The proxy keeps running without Pifu economy.");
            // When startup fails, the admin command is not registered, so dispatch returns false.
            assertFalse(f.proxy.dispatch(f.proxy.console(), "/pifu:eco"), "no admin command without the economy");
        }
        try (ProxyFixture f = ProxyFixture.start("storage:\n  type: postgres\n")) {
            // An unknown storage type is refused at the same stage, with the type named in the
            // message.
            ProxyFixture.awaitLog("startup failed: Unknown storage type: postgres");
        }
        // Failing once started: console.startup-failed and its hint in the configured language.
        try (ProxyFixture f = ProxyFixture.start("language: en_US\nstorage:\n  file: config.yml/pifu.db\n")) {
            // config.yml is a file, so a database path under it fails once startup is under way.
            // The lines then come from the en_US messages.
            ProxyFixture.awaitLog("[Pifu] Startup failed: ");
            ProxyFixture.awaitLog("[Pifu] The proxy keeps running without the Pifu economy. Check plugins/pifu/config.yml and restart.");
        }
    }

    @Test
    void metricsCanBeSwitchedOff() throws Exception {
        try (ProxyFixture f = ProxyFixture.start("metrics:\n  enabled: false\n")) {
            // With metrics.enabled false, the reason is logged and no Metrics instance is created.
            ProxyFixture.awaitLog("bStats disabled by config (metrics.enabled: false).");
            assertNull(metrics());
        }
    }
}

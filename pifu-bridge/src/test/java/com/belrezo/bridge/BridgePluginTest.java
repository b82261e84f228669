/* Enabling and disabling the bridge, its hooks, its /eco alias and bStats. */
package com.belrezo.bridge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrezo.stub.paper.VaultPlugin;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;

/**
 * Each test starts its own proxy and server through NetworkFixture and shuts them down when the
 * try block closes.
 */
class BridgePluginTest {

    @Test
    void enablesWithItsHooksAndDisables() throws Exception {
        // A null config means the bundled config.yml; true loads Vault and PlaceholderAPI before
        // the bridge.
        try (NetworkFixture f = NetworkFixture.start(null, true)) {
            // awaitOut checks that each line appears somewhere in the collected output, not that
            // the lines come in this order.
            f.awaitOut("[PifuBridge] INFO: 已向 Vault 注册经济服务。", "[PifuBridge] INFO: PlaceholderAPI expansion registered (pifu).",
                    "[PifuBridge] INFO: PifuBridge 已启用,监听频道 pifu:sync");
            // The bundled config has been copied into the data folder and carries RPC port 25566.
            assertTrue(Files.readString(NetworkFixture.DATA.resolve("config.yml")).contains("rpc-port: 25566"));
            assertInstanceOf(VaultEconomy.class, f.server.getRegistration(Economy.class).getProvider());
            assertInstanceOf(PifuExpansion.class, PlaceholderExpansion.registered().get("pifu"));
            // The bStats config file appearing shows that metrics started with the default config.
            assertTrue(Files.exists(Path.of("plugins", "bStats", "config.yml")), "bStats started");
            // /economy reaches the same admin command as /eco and answers with its help header.
            f.run("console", "/economy help");
            f.awaitOut("[console] [Pifu] 经济管理命令:");
            // Disabled inside the block to check the disable log line; close() disables again
            // afterwards.
            f.server.disablePlugins();
            f.awaitOut("[PifuBridge] INFO: PifuBridge 已停用");
        }
    }

    @Test
    void runsWithoutHooksOrMetrics() throws Exception {
        // Metrics are switched off in config and neither hook is loaded.
        try (NetworkFixture f = NetworkFixture.start("metrics:\n  enabled: false\n", false)) {
            f.awaitOut("[PifuBridge] INFO: 未找到 Vault,跳过经济服务注册。", "[PifuBridge] INFO: bStats disabled by config (metrics.enabled: false).");
            // With Vault absent, no Economy provider is registered.
            assertNull(f.server.getRegistration(Economy.class));
        }
    }

    @Test
    void leavesEcoToAnotherPluginUnlessOverridden() throws Exception {
        for (boolean override : new boolean[]{false, true}) {
            // This test builds the fixture by hand instead of calling start(), so it clears
            // plugins/ itself.
            NetworkFixture.clean(Path.of("plugins"));
            try (NetworkFixture f = new NetworkFixture()) {
                Files.createDirectories(NetworkFixture.DATA);
                Files.writeString(NetworkFixture.DATA.resolve("config.yml"), "commands:\n  override-eco: " + override + "\n");
                f.proxy.registerServer("lobby", f.server::receive);
                // Another plug-in, using the VaultPlugin class as its main, declares an eco
                // command and is loaded first so that /eco is already taken when the bridge
                // enables.
                var other = f.server.loadPlugin(new PluginDescriptionFile(new ByteArrayInputStream(
                        ("name: Essentials\nmain: " + VaultPlugin.class.getName() + "\ncommands:\n  eco: {}\n").getBytes())), getClass().getClassLoader());
                f.bridge = (BridgePlugin) f.server.loadPlugin(Path.of(BridgePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
                f.server.enablePlugins();
                // With override-eco true the bridge takes /eco and warns; with false it logs that
                // it skipped and the other plug-in keeps the command.
                if (override) {
                    f.awaitOut("[PifuBridge] WARNING: /eco 已被其他插件占用,按 commands.override-eco 接管。");
                    f.run("console", "/eco");
                    f.awaitOut("[console] [Pifu] 经济管理命令:");
                } else {
                    f.awaitOut("[PifuBridge] INFO: /eco 已被其他插件占用,跳过(可用 /pf-eco)。");
                    assertSame(other, f.server.getPluginCommand("eco").getPlugin());
                }
            }
        }
    }
}

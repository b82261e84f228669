/*
 * Test fixture: the proxy plug-in jar on the stand-in proxy and this bridge on a stand-in Paper
 * server "lobby" (with Vault and PlaceholderAPI unless left out), in plugins/ of the test working
 * directory, plugin messages carried both ways and RPC over loopback. Collects every line sent to
 * players and consoles and every plugin log line.
 */
package com.belrezo.bridge;

import static org.junit.jupiter.api.Assertions.fail;

import com.belrezo.stub.paper.PlaceholderAPIPlugin;
import com.belrezo.stub.paper.StubServer;
import com.belrezo.stub.paper.VaultPlugin;
import com.belrezo.stub.velocity.StubProxy;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.entity.Player;

final class NetworkFixture implements AutoCloseable {
    static final Path DATA = Path.of("plugins", "PifuBridge");

    final List<String> out = new CopyOnWriteArrayList<>();
    final StubProxy proxy = new StubProxy(out::add);
    final StubServer server = new StubServer(new File("plugins"), out::add);
    BridgePlugin bridge;

    /** Starts both with this bridge config.yml (null: the bundled one); the boolean adds Vault and PlaceholderAPI. */
    static NetworkFixture start(String bridgeConfig, boolean withHooks) throws Exception {
        clean(Path.of("plugins"));
        if (bridgeConfig != null) {
            Files.createDirectories(DATA);
            Files.writeString(DATA.resolve("config.yml"), bridgeConfig);
        }
        NetworkFixture f = new NetworkFixture();
        f.proxy.registerServer("lobby", f.server::receive);
        f.server.linkProxy(f.proxy::receive);
        f.proxy.loadPlugin(Path.of(System.getProperty("pifu.proxy.jar")), Path.of("plugins", "pifu"));
        f.proxy.fire(new ProxyInitializeEvent());
        if (withHooks) {
            f.server.loadPlugin(VaultPlugin.description(), NetworkFixture.class.getClassLoader());
            f.server.loadPlugin(PlaceholderAPIPlugin.description(), NetworkFixture.class.getClassLoader());
        }
        f.bridge = (BridgePlugin) f.server.loadPlugin(Path.of(BridgePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        f.server.enablePlugins();
        return f;
    }

    static void clean(Path dir) throws IOException {
        if (Files.notExists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player joins the proxy and the lobby; returns once the join has warmed the cache. */
    Player join(String name, String locale) {
        proxy.join(name, uuid(name), Locale.forLanguageTag(locale.replace('_', '-')), "lobby");
        Player player = server.join(name, uuid(name), locale);
        await(name + " joined", () -> bridge.cache().contains(uuid(name)));
        return player;
    }

    Player op(String name) {
        proxy.op(uuid(name));
        server.op(uuid(name));
        return server.getPlayerExact(name);
    }

    /** Runs a command line as the player of that name, or as "console". */
    void run(String who, String line) {
        server.dispatch(who.equals("console") ? server.console() : server.getPlayerExact(who), line);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    void awaitOut(String... lines) {
        for (String line : lines) await(line + "\nin " + String.join("\n", out), () -> out.contains(line));
    }

    @Override
    public void close() {
        server.disablePlugins();
        proxy.fire(new ProxyShutdownEvent());
        proxy.shutdownTasks();
    }
}

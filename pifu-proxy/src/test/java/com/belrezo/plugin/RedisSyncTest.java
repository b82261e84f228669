/*
 * Sync between proxies over this machine's Redis, with the pushes for changes from another proxy: two
 * bootstraps on one Redis, Redis out of reach, and the free-tier limits on proxies and servers.
 */
package com.belrezo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrezo.stub.velocity.StubProxy;
import com.belrezo.sync.RedisSyncEngine;
import com.belrezo.sync.SyncEngine;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

class RedisSyncTest {
    @TempDir Path dir;

    @BeforeEach
    void clearNodes() {
        // Log lines from earlier tests could satisfy awaitLog, and old node entries in pifu:nodes
        // would count toward the free-tier limit, so both are cleared.
        ProxyFixture.clearLog();
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.del("pifu:nodes");
        }
    }

    /** A proxy with these backend servers, whose first one records the pushes it gets. */
    private static StubProxy proxy(List<String> pushes, String... servers) {
        // Console and player output of this stub proxy are dropped.
        StubProxy proxy = new StubProxy(line -> { });
        for (String server : servers) {
            // Every server writes to the same list as "channel json". Alex joins the first server,
            // so the proxy has a player on it.
            proxy.registerServer(server, (player, channel, data) -> pushes.add(channel + " " + new String(data, StandardCharsets.UTF_8)));
        }
        proxy.join("Alex", UUID.randomUUID(), Locale.US, servers[0]);
        return proxy;
    }

    private PifuBootstrap start(String name, String config, StubProxy proxy) throws Exception {
        // Each bootstrap gets its own directory under dir, so its config and data files are
        // separate from the other proxy's.
        Path file = Files.writeString(Files.createDirectories(dir.resolve(name)).resolve("config.yml"), config);
        PifuBootstrap bootstrap = new PifuBootstrap(file);
        // The proxy is attached before start, so startup already sees its servers and players.
        bootstrap.attach(proxy);
        bootstrap.start().join();
        return bootstrap;
    }

    /**
     * Sync is switched on, and each bootstrap gets its own RPC port so that two can run in one
     * JVM.
     */
    private static String synced(int rpcPort) {
        return "sync:\n  enabled: true\nrpc:\n  port: " + rpcPort + "\n";
    }

    /**
     * This counts the pifu:sync pushes naming this player.
     */
    private static long pushesFor(List<String> pushes, UUID player) {
        return pushes.stream().filter(s -> s.startsWith("pifu:sync") && s.contains(player.toString())).count();
    }

    @Test
    void aChangeOnOneProxyReachesTheBackendsOfTheOther() throws Exception {
        List<String> toA = new CopyOnWriteArrayList<>(), toB = new CopyOnWriteArrayList<>();
        PifuBootstrap a = start("a", synced(25611), proxy(toA, "lobby"));
        PifuBootstrap b = start("b", synced(25612), proxy(toB, "lobby"));
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID();
        a.economy().deposit(steve, 12, "test").join();
        // The deposit happened on a. A push of 12.0 for steve on b's lobby can only have come
        // through Redis.
        ProxyFixture.await("push on b", () -> toB.stream().anyMatch(s -> s.contains(steve.toString()) && s.contains("12.0")));
        b.economy().deposit(alex, 3, "test").join();
        // alex's deposit was made on b and arrives on a exactly once.
        ProxyFixture.await("push on a", () -> pushesFor(toA, alex) == 1);
        // Redis keeps order, so a's own message has come back to it by now: it was ignored.
        assertEquals(1, pushesFor(toA, steve));
        a.stop().join();
        b.stop().join();
    }

    @Test
    void unreachableRedisFallsBackToLocalSync() throws Exception {
        // Port 1 is used as an address where no Redis is reached. RPC is off, so no port is
        // opened.
        PifuBootstrap a = start("a", "sync:\n  enabled: true\n  redis-port: 1\nrpc:\n  enabled: false\n", proxy(new CopyOnWriteArrayList<>(), "lobby"));
        ProxyFixture.awaitLog("[Pifu] 无法连接 Redis 127.0.0.1:1");
        // Without Redis the economy keeps working on this proxy alone.
        assertTrue(a.economy().deposit(UUID.randomUUID(), 1, "test").join().success());
        a.stop().join();
    }

    @Test
    void theFreeTierFallsBackToLocalSyncPastTwoProxiesOrServers() throws Exception {
        // This proxy has three backend servers, one more than the free tier allows.
        PifuBootstrap three = start("servers", synced(25613), proxy(new CopyOnWriteArrayList<>(), "lobby", "s2", "s3"));
        ProxyFixture.awaitLog("免费版最多 2 个后端服务器,当前 3 个(lobby, s2, s3)");
        three.stop().join();

        // Two more engines on the same Redis stand in for two other proxies. Together with the
        // next bootstrap, three nodes are active.
        SyncEngine other1 = new RedisSyncEngine("127.0.0.1", 6379), other2 = new RedisSyncEngine("127.0.0.1", 6379);
        for (SyncEngine other : List.of(other1, other2)) other.start().join();
        // A 30-second TTL keeps both counted for the rest of the test.
        other1.nodes().register("other-1", 30).join();
        other2.nodes().register("other-2", 30).join();
        PifuBootstrap third = start("nodes", synced(25614), proxy(new CopyOnWriteArrayList<>(), "lobby"));
        ProxyFixture.awaitLog("免费版最多 2 个代理节点,当前活跃 3 个");
        third.stop().join();
        // The extra engines are shut down only after the third bootstrap has stopped.
        other1.shutdown().join();
        other2.shutdown().join();
    }

    @Test
    void aNodeStaysCountedWhileItsEngineRuns() throws Exception {
        SyncEngine one = new RedisSyncEngine("127.0.0.1", 6379), two = new RedisSyncEngine("127.0.0.1", 6379);
        one.start().join();
        two.start().join();
        // Both register with a 3-second TTL.
        one.nodes().register("one", 3).join();
        two.nodes().register("two", 3).join();
        // After 3.5 seconds, longer than the TTL, both are still counted, so a running engine
        // renews its entry.
        Thread.sleep(3500);
        assertEquals(2, one.nodes().activeCount().join(), "renewed past the TTL");
        // After shutdown, the node stops counting at once instead of waiting out its TTL.
        two.shutdown().join();
        assertEquals(1, one.nodes().activeCount().join());
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Entries in pifu:nodes are scored by their expiry time in milliseconds. This one
            // expires 300 ms from now and has no engine to renew it.
            jedis.zadd("pifu:nodes", System.currentTimeMillis() + 300, "stopped-without-goodbye");
        }
        // Its expiry is still ahead, so it counts: one + this entry = 2.
        assertEquals(2, one.nodes().activeCount().join());
        // 500 ms later its score is in the past, so activeCount leaves it out.
        Thread.sleep(500);
        assertEquals(1, one.nodes().activeCount().join(), "dropped out after its TTL");
        one.shutdown().join();
    }
}

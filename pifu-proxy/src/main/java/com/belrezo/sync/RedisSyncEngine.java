/*
 * Sync between proxies over Redis. start connects (failing when Redis can't be reached) and
 * subscribes to the pifu:sync channel before it completes; publish sends on that channel. The node
 * registry is the sorted set pifu:nodes, scored by when each node's entry expires: a registered
 * node renews its entry every third of its TTL while the engine runs, removes it on shutdown, and
 * otherwise drops out once the TTL has passed.
 */
package com.belrezo.sync;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;

/**
 * The engine is its own node registry. Messages on pifu:sync, this node's own included, reach each
 * listener in turn on the subscriber thread. publish, register and activeCount use the pooled
 * client made by start, so start must complete first. shutdown stops the heartbeat, unsubscribes,
 * removes this node's entry and closes the client.
 */
public final class RedisSyncEngine implements SyncEngine, SyncEngine.NodeRegistry {
    private static final Logger log = LoggerFactory.getLogger("pifu-redis");
    private static final String CHANNEL = "pifu:sync";
    private static final String NODES = "pifu:nodes";

    private final String host;
    private final int port;
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Daemon thread, so pending renewals never keep the JVM running.
     */
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pifu-redis-heartbeat");
        t.setDaemon(true);
        return t;
    });
    /**
     * volatile because start sets these on a common-pool thread while other threads read them.
     */
    private volatile JedisPooled redis;
    private volatile JedisPubSub pubSub;
    /**
     * Kept so shutdown can remove this node's entry from the registry.
     */
    private volatile String nodeId;

    public RedisSyncEngine(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public CompletableFuture<Void> start() {
        return CompletableFuture.runAsync(() -> {
            redis = new JedisPooled(host, port);
            // A failed ping throws here and fails the start future.
            redis.ping();
            CountDownLatch subscribed = new CountDownLatch(1);
            pubSub = new JedisPubSub() {
                // Fires once the server confirms the channel, which releases the wait below.
                @Override public void onSubscribe(String channel, int count) { subscribed.countDown(); }
                // Runs on the subscriber thread, calling listeners one after another.
                @Override public void onMessage(String channel, String message) { listeners.forEach(l -> l.accept(message)); }
            };
            // Uses its own unpooled connection, because SUBSCRIBE blocks that connection until
            // unsubscribe.
            Thread subscriber = new Thread(() -> {
                try (Jedis jedis = new Jedis(host, port)) {
                    jedis.subscribe(pubSub, CHANNEL);
                } catch (Exception e) {
                    log.warn("Redis subscription to {}:{} ended: {}", host, port, e.toString());
                }
            }, "pifu-redis-sub");
            subscriber.setDaemon(true);
            subscriber.start();
            try {
                // Waits up to five seconds for the confirmation, so a message published after
                // start completes is not missed by this node.
                if (!subscribed.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("Redis subscription timed out");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        return CompletableFuture.runAsync(() -> {
            heartbeat.shutdownNow();
            try {
                // unsubscribe makes the blocking subscribe call return, which ends the subscriber
                // thread.
                if (pubSub != null && pubSub.isSubscribed()) pubSub.unsubscribe();
                // Removes the entry now instead of letting its TTL run out.
                if (redis != null && nodeId != null) redis.zrem(NODES, nodeId);
            } catch (Exception e) {
                log.debug("Redis shutdown: {}", e.toString());
            }
            if (redis != null) redis.close();
        });
    }

    @Override
    public CompletableFuture<Void> publish(String message) {
        // Runs on the common pool and needs the client that start creates.
        return CompletableFuture.runAsync(() -> redis.publish(CHANNEL, message));
    }

    @Override
    public AutoCloseable subscribe(Consumer<String> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    @Override
    public NodeRegistry nodes() {
        return this;
    }

    @Override
    public CompletableFuture<Void> register(String nodeId, int ttlSeconds) {
        this.nodeId = nodeId;
        // The score is the expiry in epoch milliseconds, e.g. ttlSeconds 30 at now = 1000 stores
        // 31000.
        Runnable renew = () -> redis.zadd(NODES, System.currentTimeMillis() + ttlSeconds * 1000.0, nodeId);
        return CompletableFuture.runAsync(renew).thenRun(() -> {
            // Renews every third of the TTL, at least every second, e.g. a TTL of 30 gives 10
            // seconds and a TTL of 2 gives 1.
            long period = Math.max(1, ttlSeconds / 3);
            heartbeat.scheduleAtFixedRate(renew, period, period, TimeUnit.SECONDS);
        });
    }

    @Override
    public CompletableFuture<Integer> activeCount() {
        return CompletableFuture.supplyAsync(() -> {
            double now = System.currentTimeMillis();
            // Entries expired by now are removed first, so the count covers only nodes whose
            // expiry lies after now.
            redis.zremrangeByScore(NODES, Double.NEGATIVE_INFINITY, now);
            return (int) redis.zcount(NODES, now, Double.POSITIVE_INFINITY);
        });
    }
}

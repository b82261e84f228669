/*
 * Builds and runs the Pifu services for the proxy. The constructor loads config and license,
 * installs the entitlement gate, loads messages and checks licensed features before it creates
 * storage, economy, sync and the RPC server. attach must come before start so the forwarder exists
 * and the server-limit check can see the proxy. start chains storage init, sync start with a local
 * fallback, and two free-tier checks that may replace Redis sync with local sync. It then rebinds
 * the sync bridge to whichever engine survived, registers services and opens RPC. stop closes RPC,
 * the bridge and the forwarder, then sync, then storage.
 */
package com.belrezo.plugin;

import com.belrezo.api.EconomyService;
import com.belrezo.api.EventBus;
import com.belrezo.api.ServiceRegistry;
import com.belrezo.api.StorageProvider;
import com.belrezo.core.DefaultEventBus;
import com.belrezo.core.DefaultServiceRegistry;
import com.belrezo.core.PifuConfig;
import com.belrezo.core.PifuGate;
import com.belrezo.economy.EconomyServiceImpl;
import com.belrezo.license.Entitlement;
import com.belrezo.license.LicenseManager;
import com.belrezo.storage.StorageProviders;
import com.belrezo.sync.EconomySyncBridge;
import com.belrezo.sync.LocalSyncEngine;
import com.belrezo.sync.RedisSyncEngine;
import com.belrezo.sync.SyncEngine;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the Pifu core services together for the Velocity adapter.
 */
public final class PifuBootstrap {

    private static final Logger log = LoggerFactory.getLogger("pifu");

    private final PifuConfig config;
    private final LicenseManager license;
    private final DefaultServiceRegistry registry;
    private final DefaultEventBus eventBus;
    private final StorageProvider storage;
    private final EconomyService economy;
    /**
     * Not final because startSyncOrLocal and both limit checks can replace it with a
     * LocalSyncEngine, and whatever holds the earlier engine has to be rebuilt.
     */
    private SyncEngine sync;
    /**
     * The instance built in the constructor is overwritten in start, where a new bridge is built
     * against the final engine and started.
     */
    private EconomySyncBridge bridge;
    private final RpcServer rpcServer;
    private final Messages messages;
    private BalanceSyncForwarder forwarder;

    /**
     * Lifetime passed when this node registers itself for the free-tier node count.
     */
    private static final int NODE_TTL_SECONDS = 30;
    private ProxyServer proxy;

    public PifuBootstrap(Path configFile) {
        this.config = PifuConfig.load(configFile);
        // The config file's directory also serves as the data directory for the license and the
        // lang folder.
        Path dataDir = configFile.toAbsolutePath().getParent();
        this.license = LicenseManager.load(dataDir, config.licenseKey(), config.licenseServerId());
        // Installed before enforceLicense, which queries PifuGate.allows.
        PifuGate.install(license.entitlement());
        Path langDir = dataDir.resolve("lang");
        this.messages = new Messages(langDir, config.language());
        // Because this runs before storage is created, an unlicensed MySQL configuration never
        // reaches StorageProviders.create.
        enforceLicense(); // throws → adapter logs it and keeps the proxy running (economy off)
        this.registry = new DefaultServiceRegistry();
        this.eventBus = new DefaultEventBus();
        this.storage = StorageProviders.create(config.storage());
        this.economy = new EconomyServiceImpl(storage, eventBus);
        this.sync = createSync();
        this.bridge = new EconomySyncBridge(eventBus, sync);
        this.rpcServer = new RpcServer(config.rpcHost(), config.rpcPort(), config.rpcSecret(), economy, storage, messages);
    }

    /**
     * Hard licensing guard. Throws {@link IllegalStateException} if a
     * premium-only feature is configured but unlicensed; the Velocity adapter
     * catches that and keeps the proxy running with economy disabled.
     */
    private void enforceLicense() {
        Entitlement gate = license.entitlement();

        // MySQL storage requires an entitlement that allows it.
        if ("mysql".equals(config.storage().type()) && !PifuGate.allows("mysql")) {
            throw new IllegalStateException(
                    "storage.type=mysql 为专业版功能,当前授权不可用(" + gate.reason()
                            + ")。请填写 plugins/pifu/config.yml 的 license.key / license.server-id,或把 storage.type 改为 sqlite。");
        }

        // Both tiers only log here. The free-tier limits are enforced later, in start.
        if (!gate.isPremium()) {
            // Free tier: at most 2 nodes and 2 backend servers.
            log.info(messages.console("console.license-free", gate.reason(), 2, 2));
        } else {
            log.info(messages.console("console.license-premium", gate.reason()));
        }
    }

    private SyncEngine createSync() {
        if (config.syncEnabled()) {
            // Only the engine object is created here. The connection is attempted in start.
            return new RedisSyncEngine(config.redisHost(), config.redisPort());
        }
        return new LocalSyncEngine();
    }

    /** Bind to the Velocity proxy once available (called by the adapter). */
    public void attach(ProxyServer proxy) {
        this.proxy = proxy;
        this.forwarder = new BalanceSyncForwarder(proxy, eventBus, messages, config.currencyName());
    }

    /** Init storage, then sync (Redis or local fallback), then open the RPC listener. */
    public CompletableFuture<Void> start() {
        // The stages run strictly in order. A failure in any stage skips the rest and fails the
        // returned future, which the adapter joins.
        return storage.init(config.storage())
                .thenCompose(v -> {
                    log.info(messages.console("console.storage-ready", config.storage().type()));
                    return startSyncOrLocal();
                })
                // Tier enforcement: on the free tier, more than 2 active nodes drops back to local sync.
                .thenCompose(v -> enforceNodeLimit())
                // Tier enforcement: on the free tier, more than 2 backend servers drops back to local sync.
                .thenCompose(v -> enforceServerLimit())
                .thenRun(() -> {
                    // The engine is read only after both limit checks, so the bridge listens to
                    // the engine actually in use.
                    this.bridge = new EconomySyncBridge(eventBus, sync);
                    this.bridge.start();
                    if (forwarder != null) {
                        forwarder.start();
                    }
                    // Register primary services so other plugins can discover them.
                    registry.register(ServiceRegistry.class, registry);
                    registry.register(EventBus.class, eventBus);
                    registry.register(StorageProvider.class, storage);
                    registry.register(EconomyService.class, economy);
                    // Runs last, so RPC opens only after the services are registered. A failure to
                    // open is logged, not propagated.
                    startRpc();
                });
    }

    /**
     * A configured Redis that can't be reached must not crash startup; fall back
     * to single-node LocalSyncEngine with a warning.
     */
    private CompletableFuture<Void> startSyncOrLocal() {
        if (!(sync instanceof RedisSyncEngine)) {
            // Failures of a non-Redis engine propagate unchanged.
            return sync.start();
        }
        // Runs only when the Redis start fails. The failed engine is shut down before the local
        // engine starts, and the returned future completes when that local start does.
        return sync.start().exceptionallyCompose(e -> {
            log.warn(messages.console("console.redis-unreachable", config.redisHost(), config.redisPort(), rootMessage(e)));
            SyncEngine redis = this.sync;
            this.sync = new LocalSyncEngine();
            return redis.shutdown().thenCompose(v -> this.sync.start());
        });
    }

    private static String rootMessage(Throwable e) {
        // Walks the cause chain and stops on a self-cause. For example, a CompletionException
        // wrapping a connect error yields the connect error's message.
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return root.getMessage() == null ? root.toString() : root.getMessage();
    }

    /**
     * Redis-cluster node-count tier check. Runs only for the free tier with
     * Redis sync active. When more nodes are active than allowed, it shuts the
     * sync down and falls back to single-node so this node keeps serving
     * players locally.
     */
    private CompletableFuture<Void> enforceNodeLimit() {
        if (PifuGate.premium() || !(sync instanceof RedisSyncEngine)) {
            return CompletableFuture.completedFuture(null);
        }
        SyncEngine.NodeRegistry nodes = sync.nodes();
        if (nodes == null) {
            // No node registry available; nothing to count.
            return CompletableFuture.completedFuture(null);
        }
        String nodeId = nodeId();
        // This node registers before counting so that it is included: with two other live nodes
        // the count is 3, which exceeds the limit of 2.
        return nodes.register(nodeId, NODE_TTL_SECONDS)
                .thenCompose(v -> nodes.activeCount())
                .thenCompose(count -> {
                    // A negative count never triggers the fallback.
                    if (count >= 0 && count > 2) {
                        log.warn(messages.console("console.node-limit", 2, count));
                        SyncEngine redis = this.sync;
                        // The field is swapped before the old engine shuts down, so later stages
                        // in start see the local engine.
                        this.sync = new LocalSyncEngine();
                        return redis.shutdown();
                    }
                    return CompletableFuture.completedFuture(null);
                });
    }

    private String nodeId() {
        // The system property pifu.node takes precedence. Otherwise the id is rpcHost:rpcPort.
        String base = System.getProperty("pifu.node", "");
        if (base.isBlank()) {
            base = config.rpcHost() + ":" + config.rpcPort();
        }
        return base;
    }

    /**
     * Velocity backend-server tier check. Runs only for the free tier with Redis
     * sync active: when the proxy has more servers registered than allowed, the
     * Redis sync is shut down and replaced with local sync.
     */
    private CompletableFuture<Void> enforceServerLimit() {
        // proxy is null when attach was never called, and then the check is skipped.
        if (PifuGate.premium() || proxy == null || !(sync instanceof RedisSyncEngine)) {
            return CompletableFuture.completedFuture(null);
        }
        Collection<RegisteredServer> servers = proxy.getAllServers();
        int serverCount = servers.size();
        // Up to two registered servers are allowed; a third triggers the fallback.
        if (serverCount <= 2) {
            return CompletableFuture.completedFuture(null);
        }
        // Names are sorted so the warning lists them in a stable order.
        String names = servers.stream()
                .map(s -> s.getServerInfo().getName())
                .sorted()
                .collect(Collectors.joining(", "));
        log.warn(messages.console("console.server-limit", 2, serverCount, names));
        SyncEngine redis = this.sync;
        this.sync = new LocalSyncEngine();
        return redis.shutdown();
    }

    private void startRpc() {
        if (!config.rpcEnabled()) {
            log.info(messages.console("console.rpc-disabled"));
            return;
        }
        try {
            rpcServer.start();
        } catch (Exception e) {
            log.error(messages.console("console.rpc-failed", config.rpcHost(), config.rpcPort(), e.toString()));
        }
    }

    public CompletableFuture<Void> stop() {
        // RPC and listeners close first. Storage shuts down only after sync shutdown completes.
        rpcServer.close();
        bridge.close();
        if (forwarder != null) forwarder.close();
        return sync.shutdown().thenCompose(v -> storage.shutdown());
    }

    public PifuConfig config() {
        return config;
    }

    public LicenseManager license() {
        return license;
    }

    public DefaultServiceRegistry registry() {
        return registry;
    }

    public DefaultEventBus eventBus() {
        return eventBus;
    }

    public StorageProvider storage() {
        return storage;
    }

    public EconomyService economy() {
        return economy;
    }

    public Messages messages() {
        return messages;
    }

    public RpcServer rpcServer() {
        return rpcServer;
    }

    /** A command handler bound to the running services, for the proxy to register. */
    public CommandRequestHandler commandHandler(ProxyServer proxy) {
        // Builds a new handler on every call, bound to the economy and storage already created.
        return new CommandRequestHandler(proxy, economy, storage, config.currencyName(), messages);
    }
}

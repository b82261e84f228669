/*
 * A line-based TCP RPC server through which backends read and change player balances. An accept
 * thread hands each socket to a worker. The worker reads one JSON request per line, checks the
 * shared secret, runs the request against the economy or storage, and writes one JSON response
 * line back. Requests that carry an id are deduplicated through a bounded map, so a retried id
 * gets the same future instead of running the operation again. The secret and messages are
 * volatile so they can be swapped while the server is running, and close tears down the listener,
 * open connections and workers.
 */
package com.belrezo.plugin;

import com.belrezo.api.BalanceEntry;
import com.belrezo.api.EconomyService;
import com.belrezo.api.StorageProvider;
import com.belrezo.api.UpdateResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public final class RpcServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger("pifu-rpc");
    /**
     * Bound on remembered request ids. Once it is exceeded, the oldest inserted id is evicted, so
     * a repeat of an id older than 4096 newer ids runs again.
     */
    private static final int MAX_TRACKED_REQUESTS = 4096;
    /**
     * Only the wait is bounded. On timeout the caller gets TIMEOUT, but the underlying operation
     * is not cancelled and may still complete.
     */
    private static final long EXECUTE_TIMEOUT_SECONDS = 10;

    private final String host;
    private final int port;
    /**
     * Empty means no authentication. Volatile so updateSecret is seen by worker threads without
     * locking.
     */
    private volatile String secret;
    private final EconomyService economy;
    private final StorageProvider storage;
    private volatile Messages messages;

    /**
     * A cached pool gives roughly one thread per open connection. The threads are daemons so they
     * do not hold the JVM open.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pifu-rpc-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Access order is false, so eviction follows insertion order no matter how often an id is
     * looked up. The map itself is not thread-safe, and submit only touches it inside
     * synchronized(tracked).
     */
    private final Map<String, CompletableFuture<CommandResponse>> tracked = new LinkedHashMap<>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<CommandResponse>> eldest) {
            return size() > MAX_TRACKED_REQUESTS;
        }
    };

    private volatile ServerSocket serverSocket;
    /** Open backend connections, closed with the server so their handlers stop serving. */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile Thread acceptThread;
    /**
     * Cleared by close, which makes the accept loop exit and keeps the exception from the closed
     * socket from being logged as a failure.
     */
    private volatile boolean running;

    public RpcServer(String host, int port, String secret, EconomyService economy, StorageProvider storage) {
        this(host, port, secret, economy, storage, null);
    }

    public RpcServer(String host, int port, String secret, EconomyService economy, StorageProvider storage, Messages messages) {
        this.host = host;
        this.port = port;
        // Null is normalized to empty so the isEmpty and equals checks never see null.
        this.secret = secret == null ? "" : secret;
        this.economy = economy;
        this.storage = storage;
        this.messages = messages;
    }

    /** Swap in a new Messages instance without recreating the server. */
    public void setMessages(Messages messages) { this.messages = messages; }

    /** Fetch a console string, with a plain English fallback when messages is missing or lacks the key. */
    private String console(String key, String plainEnglishFallback, Object... args) {
        Messages m = messages;
        if (m != null) {
            String text = m.console(key, args);
            return text.equals(key) ? MessageFormatter.arrayFormat(plainEnglishFallback, args).getMessage() : text;
        }
        return MessageFormatter.arrayFormat(plainEnglishFallback, args).getMessage();
    }

    public void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        // Lets a restart bind the port while connections from the previous listener are still in
        // TIME_WAIT.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        this.serverSocket = socket;
        // Set before the accept thread starts, otherwise its while(running) loop would exit at
        // once.
        this.running = true;
        Thread t = new Thread(this::acceptLoop, "pifu-rpc-accept");
        t.setDaemon(true);
        this.acceptThread = t;
        t.start();
        log.info(console("console.rpc-listening", "Pifu RPC listening on {}:{}", host, port));
        warnIfInsecure();
    }

    /**
     * Warn when the RPC listener is reachable off loopback but no shared secret is set.
     * With an empty secret, anyone who can reach the port can credit or debit any player.
     * Loopback is fine: only processes on the same host can connect.
     */
    private void warnIfInsecure() {
        if (isLoopback(host) || !secret.isEmpty()) {
            return;
        }
        log.warn(console("console.rpc-open-no-secret",
                "Pifu RPC is listening on {}:{} (not loopback) with an empty rpc.secret. "
                        + "Anyone who can reach this port can change player balances. "
                        + "Set rpc.secret on the proxy and vault.rpc-secret on every backend, "
                        + "or bind rpc.host to 127.0.0.1.", host, port));
    }

    private static boolean isLoopback(String h) {
        if (h == null) {
            return false;
        }
        String v = h.trim().toLowerCase(Locale.ROOT);
        return v.equals("127.0.0.1") || v.equals("localhost") || v.equals("::1") || v.startsWith("127.");
    }

    private void acceptLoop() {
        while (running) {
            try {
                // Blocks until a backend connects. Closing the socket in close makes this throw,
                // which ends the loop.
                Socket client = serverSocket.accept();
                // Each connection is served on its own worker for its whole lifetime.
                workers.execute(() -> handleConnection(client));
            } catch (IOException e) {
                if (running) {
                    log.warn(console("console.rpc-accept-failed", "Pifu RPC accept failed: {}", e.toString()));
                }
            }
        }
    }

    private void handleConnection(Socket client) {
        // The socket is listed as a resource so it is closed along with the streams when the
        // handler ends.
        try (Socket ignored = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8))) {
            // Registered so close can force the connection shut. The finally block removes it
            // again.
            clients.add(client);
            client.setTcpNoDelay(true);
            // Backstop for a peer that connects and then stalls mid line, keeping the worker parked
            // in readLine forever. Once the client closes the read returns null and this handler
            // exits, so the worker thread returns to the pool.
            client.setSoTimeout(30_000);
            String line;
            // Requests on one connection are handled strictly in turn, so responses come back in
            // request order.
            while ((line = in.readLine()) != null) {
                CommandResponse resp = process(line);
                out.write(resp.toJson());
                out.write('\n');
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
        }
    }

    private CommandResponse process(String line) {
        CommandRequest req;
        try {
            req = CommandRequest.fromJson(line);
        } catch (Exception e) {
            // A line that fails to parse has no id or type to echo back, so both are null.
            return new CommandResponse(null, null, false, 0.0, "BAD_REQUEST");
        }
        // Authentication runs before deduplication, so a request without the secret cannot pick up
        // another request's cached result by reusing its id.
        if (!secret.isEmpty() && !secret.equals(req.secret)) {
            return new CommandResponse(req.requestId, req.type, false, 0.0, "UNAUTHORIZED");
        }
        CompletableFuture<CommandResponse> future = submit(req);
        try {
            // Any failed wait, including interruption by shutdownNow during close, is reported as
            // TIMEOUT.
            return future.get(EXECUTE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            return new CommandResponse(req.requestId, req.type, false, 0.0, "TIMEOUT");
        }
    }

    private CompletableFuture<CommandResponse> submit(CommandRequest req) {
        // Without an id there is no deduplication, and every such request executes.
        if (req.requestId == null || req.requestId.isEmpty()) {
            return execute(req);
        }
        // Lookup and insert happen under one lock, so two concurrent requests with the same id
        // start only one operation. Immediate rejections such as INVALID_AMOUNT are cached as
        // well, so resending that id returns the same rejection.
        synchronized (tracked) {
            CompletableFuture<CommandResponse> existing = tracked.get(req.requestId);
            if (existing != null) {
                return existing;
            }
            CompletableFuture<CommandResponse> future = execute(req);
            tracked.put(req.requestId, future);
            return future;
        }
    }

    private CompletableFuture<CommandResponse> execute(CommandRequest req) {
        String type = req.type;
        UUID uuid;
        try {
            // A malformed id throws and is reported as INVALID_UUID, while a null result is
            // reported as NOT_FOUND.
            uuid = req.fromUuid();
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(new CommandResponse(req.requestId, type, false, 0.0, "INVALID_UUID"));
        }
        if (uuid == null) {
            return CompletableFuture.completedFuture(new CommandResponse(req.requestId, type, false, 0.0, "NOT_FOUND"));
        }

        if ("ensure".equals(type)) {
            String name = req.target;
            if (name == null || name.isBlank()) {
                return CompletableFuture.completedFuture(new CommandResponse(req.requestId, type, false, 0.0, "INVALID_NAME"));
            }
            return storage.ensurePlayer(uuid, name)
                    .thenApply(v -> new CommandResponse(req.requestId, type, true, 0.0, "OK"))
                    .exceptionally(e -> new CommandResponse(req.requestId, type, false, 0.0, "FAILED"));
        }

        if ("balance".equals(type)) {
            return economy.getBalance(uuid)
                    .thenApply(balance -> new CommandResponse(req.requestId, type, true, balance, "OK"))
                    .exceptionally(e -> new CommandResponse(req.requestId, type, false, 0.0, "FAILED"));
        }

        if ("deposit".equals(type) || "withdraw".equals(type)) {
            // Rejects NaN, infinities and negative amounts. Zero is accepted.
            if (!Double.isFinite(req.amount) || req.amount < 0.0) {
                return CompletableFuture.completedFuture(new CommandResponse(req.requestId, type, false, 0.0, "INVALID_AMOUNT"));
            }
            String reason = req.reason != null && !req.reason.isEmpty() ? req.reason : "vault";
            CompletableFuture<UpdateResult> future = "deposit".equals(type)
                    ? economy.deposit(uuid, req.amount, reason)
                    : economy.withdraw(uuid, req.amount, reason);
            // Any unsuccessful deposit or withdraw result is reported as NO_FUNDS, together with
            // the balance the economy returned.
            return future.thenApply(res -> new CommandResponse(req.requestId, type, res.success(), res.newBalance(), res.success() ? "OK" : "NO_FUNDS"))
                    .exceptionally(e -> new CommandResponse(req.requestId, type, false, 0.0, "FAILED"));
        }

        if ("set".equals(type)) {
            if (!Double.isFinite(req.amount) || req.amount < 0.0) {
                return CompletableFuture.completedFuture(new CommandResponse(req.requestId, type, false, 0.0, "INVALID_AMOUNT"));
            }
            // The default reason here is "admin", unlike "vault" for deposit and withdraw.
            String reason = req.reason != null && !req.reason.isEmpty() ? req.reason : "admin";
            return economy.setBalance(uuid, req.amount, reason)
                    .thenApply(res -> new CommandResponse(req.requestId, type, res.success(), res.newBalance(), res.success() ? "OK" : "FAILED"))
                    .exceptionally(e -> new CommandResponse(req.requestId, type, false, 0.0, "FAILED"));
        }

        if ("top".equals(type)) {
            // The amount field doubles as the row count. Zero or less becomes 10, the value is
            // clamped to 1..100 and the cast truncates, so 25.7 gives 25 and 500 gives 100.
            int limit = (int) Math.max(1, Math.min(100, req.amount <= 0 ? 10 : req.amount));
            return economy.topBalances(limit)
                    .thenApply(list -> {
                        StringBuilder sb = new StringBuilder();
                        for (BalanceEntry e : list) {
                            // Rows are packed into the message field, one "balance name" pair per
                            // line with two decimals, for example "1234.50 name". An empty list
                            // yields an empty message that still counts as success.
                            sb.append(sb.length() == 0 ? "" : "\n")
                                    .append(String.format(Locale.ROOT, "%.2f", e.balance()))
                                    .append(' ').append(e.name());
                        }
                        return new CommandResponse(req.requestId, type, true, 0.0, sb.toString());
                    })
                    .exceptionally(e -> new CommandResponse(req.requestId, type, false, 0.0, "FAILED"));
        }

        // Reached for unknown types and for a null type.
        return CompletableFuture.completedFuture(new CommandResponse(req.requestId, type, false, 0.0, "INVALID_TYPE"));
    }

    public void updateSecret(String secret) {
        // Takes effect on the next request on every connection, because each request is checked on
        // its own.
        this.secret = secret == null ? "" : secret;
    }

    @Override
    public void close() {
        running = false;
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // Closing each socket makes a handler blocked in readLine throw and exit.
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        // Interrupts workers, including any still waiting on a future in process.
        workers.shutdownNow();
        log.info(console("console.rpc-stopped", "Pifu RPC stopped"));
    }
}

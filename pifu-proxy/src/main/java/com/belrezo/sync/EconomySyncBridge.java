/*
 * Joins the event bus to a sync engine. Once started, every local BalanceChangedEvent is published
 * as JSON tagged with this bridge's origin id, and every message from another origin is published
 * locally as a BalanceSyncedEvent; a proxy's own messages are ignored. close stops both.
 */
package com.belrezo.sync;

import com.belrezo.api.BalanceChangedEvent;
import com.belrezo.api.BalanceSyncedEvent;
import com.belrezo.api.EventBus;
import com.belrezo.libs.jackson.databind.JsonNode;
import com.belrezo.libs.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nothing flows until start subscribes in both directions. origin is one random id per bridge, and
 * receive compares each incoming message against it to drop this bridge's own sends. Exceptions in
 * either direction are logged rather than passed on to the bus or the engine.
 */
public final class EconomySyncBridge implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger("pifu-sync");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Random for each bridge instance, so it tells this bridge's messages apart from those of
     * other proxies.
     */
    private final String origin = UUID.randomUUID().toString();
    private final EventBus events;
    private final SyncEngine engine;
    private AutoCloseable localSub;
    private AutoCloseable remoteSub;

    public EconomySyncBridge(EventBus events, SyncEngine engine) {
        this.events = events;
        this.engine = engine;
    }

    public void start() {
        localSub = events.subscribe(BalanceChangedEvent.class, this::send);
        remoteSub = engine.subscribe(this::receive);
    }

    private void send(BalanceChangedEvent e) {
        try {
            // A null reason is sent as an empty string because Map.of rejects null values.
            engine.publish(MAPPER.writeValueAsString(Map.of("origin", origin, "uuid", e.uuid().toString(),
                    "newBalance", e.newBalance(), "delta", e.delta(), "reason", e.reason() == null ? "" : e.reason())));
        } catch (Exception ex) {
            log.warn("Could not publish balance change for {}: {}", e.uuid(), ex.toString());
        }
    }

    private void receive(String message) {
        try {
            JsonNode n = MAPPER.readTree(message);
            // Redis delivers a published message to every subscriber, its sender included, so this
            // check drops the echo.
            if (origin.equals(n.path("origin").asText())) return;
            // Missing numbers read as 0.0, while a missing or malformed uuid throws and the
            // message is logged and dropped.
            events.publish(new BalanceSyncedEvent(UUID.fromString(n.path("uuid").asText()),
                    n.path("newBalance").asDouble(), n.path("delta").asDouble(), n.path("reason").asText()));
        } catch (Exception ex) {
            log.warn("Ignored malformed sync message: {}", ex.toString());
        }
    }

    @Override
    public void close() {
        // Each handle is closed on its own, so a failure on one does not stop the other; both are
        // null if start never ran.
        for (AutoCloseable sub : new AutoCloseable[]{localSub, remoteSub}) {
            try {
                if (sub != null) sub.close();
            } catch (Exception ignored) {
            }
        }
    }
}

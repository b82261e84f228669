/*
 * Relays balance changes to every registered backend server over the pifu:sync plugin-message
 * channel. start registers the channel and subscribes to two EventBus types: local
 * BalanceChangedEvent and BalanceSyncedEvent from other instances. Both go through forward, which
 * builds a JSON envelope whose payload field is itself a JSON string. For remote changes, a player
 * on this proxy who is not connected to any backend also gets a chat message with the new balance.
 * close releases both subscriptions and clears the started flag.
 */
package com.belrezo.plugin;

import com.belrezo.api.BalanceChangedEvent;
import com.belrezo.api.BalanceSyncedEvent;
import com.belrezo.api.EventBus;
import com.belrezo.libs.jackson.databind.ObjectMapper;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 把余额变动(本地 {@link BalanceChangedEvent} 与远端 {@link BalanceSyncedEvent})
 * 通过 plugin message 广播到所有后端服务器。
 */
public final class BalanceSyncForwarder implements AutoCloseable {

    /**
     * CommandRequestHandler drops messages on this channel when a player sends them, so only the
     * proxy writes to it.
     */
    private static final String CHANNEL_ID = "pifu:sync";
    private static final String TYPE_BALANCE = "balance";

    private final ProxyServer proxy;
    private final EventBus eventBus;
    private final Messages messages;
    private final String currencyName;
    private final MinecraftChannelIdentifier channel;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Subscription handles are set in start and read in close. volatile makes them visible if
     * close runs on another thread.
     */
    private volatile AutoCloseable localSub;
    private volatile AutoCloseable remoteSub;
    private volatile boolean started;

    public BalanceSyncForwarder(ProxyServer proxy, EventBus eventBus, Messages messages, String currencyName) {
        this.proxy = proxy;
        this.eventBus = eventBus;
        this.messages = messages;
        // A null or blank name falls back to the default currency label.
        this.currencyName = currencyName == null || currencyName.isBlank() ? "金币" : currencyName;
        this.channel = MinecraftChannelIdentifier.from(CHANNEL_ID);
    }

    /** 注册 channel、订阅余额变动事件。 */
    public void start() {
        // A repeated start returns early, so the channel and the subscriptions are registered once
        // until close resets the flag.
        if (started) {
            return;
        }
        started = true;
        proxy.getChannelRegistrar().register(channel);
        // 本地变动:转发给所有后端
        localSub = eventBus.subscribe(BalanceChangedEvent.class,
                e -> forward(e.uuid(), e.newBalance(), e.delta(), e.reason()));
        // 远端同步过来的变动:同样转发,并通知尚未连入后端的玩家
        remoteSub = eventBus.subscribe(BalanceSyncedEvent.class, this::forwardRemote);
    }

    /**
     * Forwards first, then notifies a player who has no backend, since no backend could show the
     * change to that player.
     */
    private void forwardRemote(BalanceSyncedEvent e) {
        // 远端实例发生的变动也要广播给本实例的后端
        forward(e.uuid(), e.newBalance(), e.delta(), e.reason());
        // 尚未连入任何后端服务器的玩家:直接推送通知
        Player direct = proxy.getPlayer(e.uuid()).orElse(null);
        if (direct != null && direct.getCurrentServer().isEmpty()) {
            // Locale.ROOT keeps a dot as the decimal separator. For example, 1234.5 becomes
            // "1234.50" followed by the currency name.
            String formatted = String.format(Locale.ROOT, "%.2f", e.newBalance()) + " " + currencyName;
            direct.sendMessage(messages.message(direct, "update.balance", formatted));
        }
    }

    /**
     * Encodes in two levels. The inner map is serialized first and embedded as a string, giving
     * {"type":"balance","target":"<uuid>","payload":"{\"newValue\":...}"}, so a receiver must
     * parse payload a second time. reason is replaced with an empty string because Map.of rejects
     * null values.
     */
    private void forward(UUID uuid, double newValue, double delta, String reason) {
        String payload;
        try {
            payload = mapper.writeValueAsString(Map.of(
                    "newValue", newValue,
                    "delta", delta,
                    "reason", reason == null ? "" : reason));
        } catch (Exception e) {
            // Serialization errors become unchecked exceptions that propagate out of the event
            // subscriber.
            throw new RuntimeException(e);
        }
        String message;
        try {
            message = mapper.writeValueAsString(Map.of(
                    "type", TYPE_BALANCE,
                    "target", uuid.toString(),
                    "payload", payload));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // The same bytes go to every server known to the proxy, not only to the player's current
        // server.
        for (RegisteredServer server : proxy.getAllServers()) {
            server.sendPluginMessage(channel, data);
        }
    }

    @Override
    public void close() {
        // Cleared first, so a later start can subscribe again. Each close has its own try, so a
        // failure on one handle still lets the other be closed.
        started = false;
        if (localSub != null) {
            try { localSub.close(); } catch (Exception ignored) { }
        }
        if (remoteSub != null) {
            try { remoteSub.close(); } catch (Exception ignored) { }
        }
    }
}

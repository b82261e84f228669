/*
 * Takes requests on pifu:req from backend server connections and decodes them as CommandRequest
 * JSON. It drops repeated request ids, then dispatches by type to balance lookup, deposit or
 * withdraw, pay, or the top-balance ranking. Most paths answer from the callback of an
 * EconomyService or StorageProvider future, and each answer is a CommandResponse sent on pifu:resp
 * back to the source of the message. Player-sent messages on pifu:sync or pifu:resp are marked
 * handled, so the proxy does not pass them on to backends.
 */
package com.belrezo.plugin;

import com.belrezo.api.BalanceEntry;
import com.belrezo.api.EconomyService;
import com.belrezo.api.StorageProvider;
import com.belrezo.api.UpdateResult;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代理侦听后端经插件消息发来的请求(查询、加减余额、转账、排行)并执行,
 * 结果经 {@code pifu:resp} 回传给来源。
 */
public final class CommandRequestHandler {

    private static final Logger log = LoggerFactory.getLogger("pifu-command");
    private static final String REQ_CHANNEL = "pifu:req";
    private static final String RESP_CHANNEL = "pifu:resp";
    private static final String SYNC_CHANNEL = "pifu:sync";

    private final ProxyServer proxy;
    private final EconomyService economy;
    private final StorageProvider storage;
    private final String currencyName;
    private final Messages messages;
    private final MinecraftChannelIdentifier respIdentifier;
    /**
     * An insertion-ordered map (accessOrder is false) wrapped in synchronizedMap, so a
     * check-and-add is a single atomic add. When the 4097th id is inserted, the oldest id is
     * evicted, so an id becomes acceptable again after 4096 newer ones.
     */
    private final Set<String> seen = Collections.newSetFromMap(
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(256, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 4096;
                }
            }));

    public CommandRequestHandler(ProxyServer proxy, EconomyService economy,
                                 StorageProvider storage, String currencyName,
                                 Messages messages) {
        this.proxy = proxy;
        this.economy = economy;
        this.storage = storage;
        this.currencyName = currencyName == null || currencyName.isBlank() ? "金币" : currencyName;
        this.messages = messages;
        this.respIdentifier = MinecraftChannelIdentifier.from(RESP_CHANNEL);
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        String channel = event.getIdentifier().getId();
        if (!REQ_CHANNEL.equals(channel)) {
            // 同步推送与回执只由代理发往后端;客户端伪造的同名消息不转发给后端。
            if ((SYNC_CHANNEL.equals(channel) || RESP_CHANNEL.equals(channel)) && event.getSource() instanceof Player) {
                event.setResult(PluginMessageEvent.ForwardResult.handled());
            }
            return;
        }
        // 接受且阻止转发,保证本消息不外泄。
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // 只受理后端服务器发来的请求,客户端发来的同名频道消息直接丢弃。
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }

        String json;
        try {
            json = new String(event.getData(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return;
        }

        CommandRequest req;
        try {
            // Malformed JSON is dropped with no response, since no requestId is available to reply
            // to.
            req = CommandRequest.fromJson(json);
        } catch (Exception e) {
            return;
        }

        // requestId 级别的重放过滤,防止重复消息导致双重记账。
        if (req.requestId == null || !seen.add(req.requestId)) {
            log.debug("Dropped duplicate command request id={} type={} amount={}",
                    req.requestId, req.type, req.amount);
            return;
        }
        log.debug("Received command request id={} type={} amount={} target={}",
                req.requestId, req.type, req.amount, req.target);
        handle(req, event);
    }

    /**
     * Dispatches on the exact type string. A null or unrecognised type gets INVALID_TYPE.
     */
    private void handle(CommandRequest req, PluginMessageEvent event) {
        String type = req.type;

        // ---- 余额查询 ----
        if ("balance".equals(type)) {
            UUID from = safeUuid(req.from);
            if (from == null) {
                send(event, new CommandResponse(req.requestId, type, false, 0, "NOT_FOUND"));
                return;
            }
            // Runs asynchronously. The exceptionally handler covers failures of getBalance and
            // also failures thrown inside the thenAccept callback.
            economy.getBalance(from).thenAccept(bal -> send(event,
                            new CommandResponse(req.requestId, type, true, bal, "OK")))
                    .exceptionally(ex -> {
                        send(event, new CommandResponse(req.requestId, type, false, 0, "FAILED"));
                        return null;
                    });
            return;
        }

        // ---- pay(转账) ----
        if ("pay".equals(type)) {
            handlePay(req, event);
            return;
        }

        // ---- deposit / withdraw ----
        if ("deposit".equals(type) || "withdraw".equals(type)) {
            handleChange(req, event);
            return;
        }

        // ---- top ranking ----
        if ("top".equals(type)) {
            // An amount of zero or less means 10. Otherwise the value is clamped to the range 1 to
            // 100 and truncated: 250 gives 100, 7.9 gives 7, and 0.5 gives 1.
            int limit = (int) Math.max(1, Math.min(100, req.amount <= 0 ? 10 : req.amount));
            economy.topBalances(limit).thenAccept(list -> {
                StringBuilder sb = new StringBuilder();
                for (BalanceEntry e : list) {
                    // Builds lines of "balance name" separated by newlines, e.g. "1500.00
                    // <name>\n900.25 <name>", with no trailing newline.
                    sb.append(sb.length() == 0 ? "" : "\n")
                            .append(String.format(Locale.ROOT, "%.2f", e.balance()))
                            .append(' ').append(e.name());
                }
                // 请求的 amount 字段复用为条目数,排行文本放在响应消息中
                send(event, new CommandResponse(req.requestId, type, true,
                        0.0, sb.toString()));
            }).exceptionally(ex -> {
                send(event, new CommandResponse(req.requestId, type, false, 0, "FAILED"));
                return null;
            });
            return;
        }

        send(event, new CommandResponse(req.requestId, type, false, 0, "INVALID_TYPE"));
    }

    // ---- deposit / withdraw 执行 ----

    private void handleChange(CommandRequest req, PluginMessageEvent event) {
        // Double.isFinite rejects NaN and infinities. An amount of 0 passes here, while pay
        // requires an amount above zero.
        UUID uuid = safeUuid(req.from);
        if (uuid == null || !Double.isFinite(req.amount) || req.amount < 0) {
            send(event, new CommandResponse(req.requestId, req.type, false, 0, "INVALID_AMOUNT"));
            return;
        }
        log.debug("Executing {} id={} uuid={} amount={}", req.type, req.requestId, uuid, req.amount);
        // Any type other than deposit is treated as withdraw, because handle routes only those two
        // types here. The reason passed to the economy is always "vault".
        CompletableFuture<UpdateResult> f = "deposit".equals(req.type)
                ? economy.deposit(uuid, req.amount, "vault")
                : economy.withdraw(uuid, req.amount, "vault");
        f.thenAccept(res -> {
            if (res.success()) {
                send(event, new CommandResponse(req.requestId, req.type, true, res.newBalance(), "OK"));
            } else {
                // A failed result is reported as NO_FUNDS but still carries the balance the
                // service returned.
                send(event, new CommandResponse(req.requestId, req.type, false, res.newBalance(), "NO_FUNDS"));
            }
        }).exceptionally(ex -> {
            send(event, new CommandResponse(req.requestId, req.type, false, 0, "FAILED"));
            return null;
        });
    }

    // ---- pay(支付) 执行 ----

    private void handlePay(CommandRequest req, PluginMessageEvent event) {
        UUID from = safeUuid(req.from);
        if (from == null || !Double.isFinite(req.amount) || req.amount <= 0) {
            send(event, new CommandResponse(req.requestId, req.type, false, 0, "INVALID_AMOUNT"));
            return;
        }
        // Surrounding spaces in the target name are trimmed before lookup. A missing or blank name
        // gets NOT_FOUND.
        String targetName = req.target == null ? "" : req.target.trim();
        if (targetName.isEmpty()) {
            send(event, new CommandResponse(req.requestId, req.type, false, 0, "NOT_FOUND"));
            return;
        }

        // 优先解析在线玩家名;离线则查持久化层。
        Player online = proxy.getPlayer(targetName).orElse(null);
        if (online != null) {
            UUID to = online.getUniqueId();
            // Both lookup paths refuse a transfer to the sender's own UUID.
            if (from.equals(to)) {
                send(event, new CommandResponse(req.requestId, req.type, false, 0, "SELF_TRANSFER"));
                return;
            }
            executePay(req, event, from, to);
            return;
        }

        // The name is looked up asynchronously in storage. A lookup error is logged and answered
        // with FAILED.
        storage.findPlayerByName(targetName).thenAccept(found -> {
            if (found.isEmpty()) {
                send(event, new CommandResponse(req.requestId, req.type, false, 0, "NOT_FOUND"));
                return;
            }
            UUID to = found.get();
            if (from.equals(to)) {
                send(event, new CommandResponse(req.requestId, req.type, false, 0, "SELF_TRANSFER"));
                return;
            }
            executePay(req, event, from, to);
        }).exceptionally(ex -> {
            log.warn("pay target lookup failed for {}: {}", targetName, ex.toString());
            send(event, new CommandResponse(req.requestId, req.type, false, 0, "FAILED"));
            return null;
        });
    }

    /**
     * SUCCESS and INSUFFICIENT_FUNDS map to OK and NO_FUNDS, and any other status maps to
     * CONFLICT. Every pay response carries 0 as the balance, including a successful one.
     */
    private void executePay(CommandRequest req, PluginMessageEvent event, UUID from, UUID to) {
        log.debug("Executing pay id={} from={} to={} amount={}", req.requestId, from, to, req.amount);
        economy.transfer(from, to, req.amount, "pay").thenAccept(result -> {
            switch (result.status()) {
                case SUCCESS -> {
                    send(event, new CommandResponse(req.requestId, req.type, true, 0, "OK"));
                    // Runs after the reply is sent, so a notification problem cannot block the OK
                    // response.
                    notifyRecipient(from, to, req.amount);
                }
                case INSUFFICIENT_FUNDS -> send(event,
                        new CommandResponse(req.requestId, req.type, false, 0, "NO_FUNDS"));
                default -> send(event,
                        new CommandResponse(req.requestId, req.type, false, 0, "CONFLICT"));
            }
        }).exceptionally(ex -> {
            send(event, new CommandResponse(req.requestId, req.type, false, 0, "FAILED"));
            return null;
        });
    }

    /**
     * Only a recipient online on this proxy is notified. If the sender is not on this proxy, the
     * message falls back to the localized default sender name.
     */
    private void notifyRecipient(UUID from, UUID to, double amount) {
        Player recipient = proxy.getPlayer(to).orElse(null);
        if (recipient == null) {
            return;
        }
        Player sender = proxy.getPlayer(from).orElse(null);
        String fromName = sender == null ? getDefaultFromName() : sender.getUsername();
        String formatted = String.format(Locale.ROOT, "%.2f", amount) + " " + currencyName;
        recipient.sendMessage(messages.message(recipient, "pay.received", fromName, formatted));
    }

    private String getDefaultFromName() {
        return messages.get(messages.defaultLang(), "pay.received.default-from");
    }

    /**
     * Returns null for null, empty or unparsable input, instead of throwing like
     * CommandRequest.fromUuid.
     */
    private static UUID safeUuid(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void send(PluginMessageEvent event, CommandResponse resp) {
        // Replies to the same connection the request came from. A source that is not a
        // ChannelMessageSink gets no reply.
        if (event.getSource() instanceof ChannelMessageSink sink) {
            sink.sendPluginMessage(respIdentifier, resp.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }
}

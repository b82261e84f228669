/*
 * Routes the three player commands. Console senders are refused, and the command name or typed
 * label picks the handler. Each handler builds a CommandRequest, hands it to
 * RequestManager.send(), and reacts in callbacks on the returned future. Replies become localized
 * messages; exceptional completion sends an error message and logs a warning. Every callback first
 * checks that the player is still online, since the reply can arrive after they leave. /pay also
 * checks its input locally before sending, and tab completion suggests online player names.
 */
package com.belrezo.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles /balance, /pay and /baltop. Queries and transfers are sent through
 * the {@link RequestManager} and resolved when the response arrives.
 */
public final class BalanceCommand implements CommandExecutor, TabCompleter {

    private final RequestManager requests;
    private final JavaPlugin plugin;
    private final Messages messages;
    private final Logger logger;

    public BalanceCommand(RequestManager requests, JavaPlugin plugin, Messages messages) {
        this.requests = requests;
        this.plugin = plugin;
        this.messages = messages;
        this.logger = plugin.getLogger();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are answered in the default language, because messages.message needs a
        // Player to pick one.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get(messages.defaultLang(), "prefix")
                    + messages.get(messages.defaultLang(), "balance.players-only"));
            return true;
        }

        // Matching either the registered name or the typed label lets this single executor serve
        // all three commands.
        if ("balance".equalsIgnoreCase(command.getName()) || label.equalsIgnoreCase("balance")) {
            handleBalance(player);
            return true;
        }

        if ("pay".equalsIgnoreCase(command.getName()) || label.equalsIgnoreCase("pay")) {
            handlePay(player, args);
            return true;
        }

        if ("baltop".equalsIgnoreCase(command.getName()) || label.equalsIgnoreCase("baltop")) {
            handleBalTop(player, args);
            return true;
        }

        return false;
    }

    private void handleBalTop(Player player, String[] args) {
        // A missing or non-numeric argument keeps 10; numbers are clamped to 1..100, so "500"
        // becomes 100 and "0" becomes 1.
        double requestedLimit = 10;
        if (args.length >= 1) {
            try {
                requestedLimit = Math.max(1, Math.min(100, Integer.parseInt(args[0])));
            } catch (NumberFormatException ignored) {
            }
        }
        final int shown = (int) requestedLimit;
        // The row limit travels in the amount field; a top request has no target.
        CommandRequest req = new CommandRequest(null, "top",
                player.getUniqueId().toString(), null, requestedLimit);

        requests.send(req).thenAccept(resp -> {
            if (!player.isOnline()) return;

            if (!resp.ok) {
                player.sendMessage(messages.message(player, "baltop.failed"));
                return;
            }

            // Message is newline-separated "amount name" pairs, shown in rank order.
            player.sendMessage(messages.message(player, "baltop.header", shown));
            if (resp.message == null || resp.message.isEmpty()) {
                return;
            }

            int rank = 1;
            for (String line : resp.message.split("\n")) {
                // Each line splits at its first space, so "1500.00 Steve" gives amount "1500.00"
                // and name "Steve". A line with no space is all amount with an empty name. The
                // amount text is shown as received, followed by the currency name.
                int sp = line.indexOf(' ');
                String amount = sp < 0 ? line : line.substring(0, sp);
                String name = sp < 0 ? "" : line.substring(sp + 1);
                player.sendMessage(messages.message(player, "baltop.line", rank, name, amount + " " + Amounts.currencyName(plugin)));
                rank++;
            }
        }).exceptionally(e -> {
            if (player.isOnline()) {
                player.sendMessage(messages.message(player, "baltop.failed"));
            }
            logger.warning("baltop request failed: " + e);
            return null;
        });
    }

    private void handleBalance(Player player) {
        // A balance query needs only the sender's UUID; target stays null and amount zero.
        CommandRequest req = new CommandRequest(null, "balance", player.getUniqueId().toString(), null, 0);
        CompletableFuture<CommandResponse> future = requests.send(req);
        future.thenAccept(resp -> {
            if (!player.isOnline())
                return;

            if (resp.ok) {
                player.sendMessage(messages.message(player, "balance.self", Amounts.money(plugin, resp.balance)));
            } else {
                player.sendMessage(messages.message(player, "balance.query-failed"));
            }
        }).exceptionally(e -> {
            if (player.isOnline()) {
                player.sendMessage(messages.message(player, "balance.error"));
            }
            logger.warning("balance request failed: " + e);
            return null;
        });
    }

    private void handlePay(Player player, String[] args) {
        // Exactly two arguments: the target's name or UUID, then the amount.
        if (args.length != 2) {
            player.sendMessage(messages.message(player, "pay.usage"));
            return;
        }

        final String targetName = args[0];
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(messages.message(player, "pay.invalid-number"));
            return;
        }

        // Double.parseDouble accepts "NaN" and "Infinity", so those are rejected here along with
        // zero and negatives.
        if (!Double.isFinite(amount) || amount <= 0) {
            player.sendMessage(messages.message(player, "pay.must-positive"));
            return;
        }

        // Checked locally to skip a round trip; the remote side can still answer SELF_TRANSFER,
        // which maps to the same message.
        if (isSelf(player, targetName)) {
            player.sendMessage(messages.message(player, "pay.self"));
            return;
        }

        CommandRequest req = new CommandRequest(null, "pay", player.getUniqueId().toString(), targetName, amount);
        CompletableFuture<CommandResponse> future = requests.send(req);
        future.thenAccept(resp -> {
            if (!player.isOnline())
                return;

            if (resp.ok) {
                // The confirmation uses the name as typed and the locally parsed amount, not
                // values taken from the response.
                player.sendMessage(messages.message(player, "pay.success", targetName,
                        Amounts.money(plugin, amount)));
            } else {
                String msg = resp.message;
                // On failure the response message carries an error code; any code not listed here
                // gets the generic failure message.
                if ("NO_FUNDS".equals(msg)) {
                    player.sendMessage(messages.message(player, "pay.no-funds"));
                } else if ("NOT_FOUND".equals(msg)) {
                    player.sendMessage(messages.message(player, "pay.not-found"));
                } else if ("TARGET_OFFLINE".equals(msg)) {
                    player.sendMessage(messages.message(player, "pay.target-offline", targetName));
                } else if ("INVALID_AMOUNT".equals(msg)) {
                    player.sendMessage(messages.message(player, "pay.invalid-amount"));
                } else if ("SELF_TRANSFER".equals(msg)) {
                    player.sendMessage(messages.message(player, "pay.self"));
                } else {
                    player.sendMessage(messages.message(player, "pay.failed"));
                }
            }
        }).exceptionally(e -> {
            if (player.isOnline()) {
                player.sendMessage(messages.message(player, "pay.error"));
            }
            logger.warning("pay request failed: " + e);
            return null;
        });
    }

    private boolean isSelf(Player player, String targetName) {
        // A case-insensitive name match, or a UUID string equal to the sender's own, counts as
        // self. Text that does not parse as a UUID counts as another player.
        if (player.getName().equalsIgnoreCase(targetName))
            return true;

        try {
            UUID target = UUID.fromString(targetName);
            return player.getUniqueId().equals(target);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument of /pay is completed. It offers online players whose names start
        // with the typed text, ignoring case and leaving out the sender; every other case gets an
        // empty list.
        if ("pay".equalsIgnoreCase(command.getName()) && args.length == 1
                && sender instanceof Player self) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getUniqueId().equals(self.getUniqueId()))
                    continue;

                if (online.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    names.add(online.getName());
                }
            }
            return names;
        }

        return Collections.emptyList();
    }
}

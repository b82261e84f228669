/*
 * Implements the admin /eco command and its tab completion on this node. onCommand checks the base
 * permission, then a per-sub-command permission and the argument count. It sends give, take and
 * set to handleChange, balance to handleBalance, and vault to a new VaultDiagCommand with the
 * first token removed. handleChange validates the amount, resolves the target through
 * PlayerResolver and sends one RpcClient request; when the plugin is a BridgePlugin it stores the
 * returned balance in that plugin's cache before reporting. Player-facing text comes from Messages
 * in the sender's language, and every change is also logged in the console language.
 */
package com.belrezo.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@code /eco} — admin economy command. Every balance operation is forwarded over
 * {@link RpcClient}; the balance returned for a change is written into this node's cache.
 *
 * <ul>
 *   <li>{@code /eco give   <player> <amount>} — sends a {@code deposit} request.</li>
 *   <li>{@code /eco take   <player> <amount>} — sends a {@code withdraw} request.</li>
 *   <li>{@code /eco set    <player> <amount>} — sends a {@code set} request.</li>
 *   <li>{@code /eco balance <player>} — read-only.</li>
 *   <li>{@code /eco vault ...} — delegates to {@link VaultDiagCommand}.</li>
 * </ul>
 *
 * <p><b>{@code <player>}</b> is the target's name (or a UUID string). The plugin
 * resolves it to a UUID on this node before sending it over RPC.
 *
 * <p><b>{@code <amount>}</b> is a decimal.
 * <ul>
 *   <li>{@code give}: must be {@code > 0}.</li>
 *   <li>{@code take}: must be {@code > 0}.</li>
 *   <li>{@code set}:  any non-negative value.</li>
 * </ul>
 */
public final class EcoCommand implements CommandExecutor, TabCompleter {

    /**
     * Used for the logger, money formatting and the VaultDiagCommand it creates; when it is a
     * BridgePlugin it also supplies the balance cache.
     */
    private final JavaPlugin plugin;
    private final Supplier<RpcClient> rpc;
    private final Messages messages;

    public EcoCommand(JavaPlugin plugin, Supplier<RpcClient> rpc, Messages messages) {
        this.plugin = plugin;
        this.rpc = rpc;
        this.messages = messages;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage line and every error goes
     * through Messages instead. A sender needs pifu.admin for anything, help included, and then
     * the sub-command's own permission, for example pifu.admin.give for give.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pifu.admin")) {
            sender.sendMessage(messages.message(sender, "admin.no-permission"));
            return true;
        }
        // No arguments, or a help token, shows the help lines and sends nothing over RPC.
        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            help(sender);
            return true;
        }

        // Lower-cased with Locale.ROOT so GIVE and Give match the same case whatever the server
        // locale; the lowered value is also what usage messages and the log receive.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "give" -> {
                if (!sender.hasPermission("pifu.admin.give")) {
                    sender.sendMessage(messages.message(sender, "admin.no-permission"));
                    return true;
                }
                // Exactly sub, player and amount are required: /eco give Steve 10 passes, while
                // /eco give Steve or one extra token shows the usage line.
                if (args.length != 3) {
                    sender.sendMessage(messages.message(sender, "admin.usage-change", sub));
                    return true;
                }
                handleChange(sender, sub, args[1], args[2]);
                return true;
            }
            case "take" -> {
                if (!sender.hasPermission("pifu.admin.take")) {
                    sender.sendMessage(messages.message(sender, "admin.no-permission"));
                    return true;
                }
                if (args.length != 3) {
                    sender.sendMessage(messages.message(sender, "admin.usage-change", sub));
                    return true;
                }
                handleChange(sender, sub, args[1], args[2]);
                return true;
            }
            case "set" -> {
                if (!sender.hasPermission("pifu.admin.set")) {
                    sender.sendMessage(messages.message(sender, "admin.no-permission"));
                    return true;
                }
                if (args.length != 3) {
                    sender.sendMessage(messages.message(sender, "admin.usage-change", sub));
                    return true;
                }
                handleChange(sender, sub, args[1], args[2]);
                return true;
            }
            case "balance" -> {
                if (!sender.hasPermission("pifu.admin.balance")) {
                    sender.sendMessage(messages.message(sender, "admin.no-permission"));
                    return true;
                }
                // balance takes only the player, so args must be exactly balance and a name.
                if (args.length != 2) {
                    sender.sendMessage(messages.message(sender, "admin.usage-balance"));
                    return true;
                }
                handleBalance(sender, args[1]);
                return true;
            }
            // vault has no argument-count check here; VaultDiagCommand gets whatever follows,
            // possibly nothing.
            case "vault" -> {
                if (!sender.hasPermission("pifu.admin.vault")) {
                    sender.sendMessage(messages.message(sender, "admin.no-permission"));
                    return true;
                }
                // Delegate to the Vault diagnostics with the remaining arguments.
                new VaultDiagCommand(plugin, messages).onCommand(sender, command, label, subArgs(args));
                return true;
            }
            // Any unknown sub-command falls back to help rather than an error message.
            default -> {
                help(sender);
                return true;
            }
        }
    }

    /** {@code args} shifted left by one (drops the top-level {@code vault} token). */
    private static String[] subArgs(String[] args) {
        // Never called with an empty array, since onCommand returns for args.length == 0 first.
        // Example: [vault, deposit, 10] becomes [deposit, 10], and [vault] becomes an empty array.
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return rest;
    }

    /**
     * Checks run in a fixed order, so nothing is sent over RPC until the amount parses, passes the
     * range rule and the target resolves; each failure sends one message and returns.
     */
    private void handleChange(CommandSender sender, String sub, String targetName, String amountText) {
        double amount;
        try {
            // Double.parseDouble also accepts text such as NaN, Infinity or 1e3; the first two are
            // caught by the finiteness check below.
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            sender.sendMessage(messages.message(sender, "admin.invalid-amount", amountText));
            return;
        }
        boolean needsPositive = "give".equals(sub) || "take".equals(sub);
        // One test covers all three rules. give 0 fails through needsPositive and gets the
        // must-positive message, and take -1 also gets the must-positive message. set 0 passes,
        // while set -5 fails through amount < 0 and gets the must-non-negative message.
        if (!Double.isFinite(amount) || amount < 0 || (needsPositive && amount <= 0)) {
            sender.sendMessage(messages.message(sender,
                    "set".equals(sub) ? "admin.amount-must-non-negative" : "admin.amount-must-positive"));
            return;
        }
        // Resolution happens on this node, so a name works only if this server knows the player; a
        // UUID string is passed through as is.
        UUID uuid = resolve(targetName);
        if (uuid == null) {
            sender.sendMessage(messages.message(sender, "admin.not-found", targetName));
            return;
        }

        // Map the sub-command onto the RPC request type.
        String type = switch (sub) {
            case "give" -> "deposit";
            case "take" -> "withdraw";
            default -> "set";
        };
        // The reply is a CommandResponse, and null is reported as no RPC response; the trailing
        // admin argument is sent unchanged with every change request.
        CommandResponse resp = rpc.get().request(type, uuid.toString(), amount, "admin");
        if (resp == null) {
            sender.sendMessage(messages.message(sender, "admin.rpc-no-response"));
            return;
        }
        // The returned balance is cached whether or not resp.ok is true, so a refused withdraw
        // still refreshes this node's value. If the plugin is not a BridgePlugin, the cache is
        // left untouched.
        if (plugin instanceof BridgePlugin bridge) {
            bridge.cache().put(uuid, resp.balance);
        }
        // The logged amount is the requested one, followed by ok or the failure message and the
        // balance reported in the reply.
        plugin.getLogger().info(messages.console("console.admin-op",
                sender.getName(), sub, targetName, amount + " result=" + (resp.ok ? "ok" : resp.message)
                        + " balance=" + resp.balance));
        if (resp.ok) {
            sender.sendMessage(messages.message(sender, "admin.change-ok", verb(sender, sub), targetName,
                    Amounts.money(plugin, amount), Amounts.money(plugin, resp.balance)));
        } else if ("NO_FUNDS".equals(resp.message)) {
            sender.sendMessage(messages.message(sender, "admin.change-no-funds",
                    targetName, Amounts.money(plugin, resp.balance)));
        } else {
            sender.sendMessage(messages.message(sender, "admin.change-failed", resp.message));
        }
    }

    /**
     * Read-only lookup: resolves the target, sends a balance request with a 0.0 amount and reports
     * the result without writing anything to the cache.
     */
    private void handleBalance(CommandSender sender, String targetName) {
        UUID uuid = resolve(targetName);
        if (uuid == null) {
            sender.sendMessage(messages.message(sender, "admin.not-found", targetName));
            return;
        }
        CommandResponse resp = rpc.get().request("balance", uuid.toString(), 0.0);
        if (resp == null) {
            sender.sendMessage(messages.message(sender, "admin.rpc-no-response"));
            return;
        }
        if (resp.ok) {
            sender.sendMessage(messages.message(sender, "admin.query-ok", targetName,
                    Amounts.money(plugin, resp.balance)));
        } else {
            sender.sendMessage(messages.message(sender, "admin.query-failed", resp.message));
        }
    }

    /** Human label for a sub-command, from the sender's locale. */
    private String verb(CommandSender sender, String sub) {
        return messages.raw(sender, "admin.verb." + sub);
    }

    private UUID resolve(String nameOrUuid) {
        return PlayerResolver.resolve(nameOrUuid);
    }

    /**
     * Completions need only pifu.admin, not the sub-command permissions. The first position lists
     * the sub-commands. The second lists deposit and withdraw after vault, and online player names
     * otherwise. Later positions get nothing.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("pifu.admin")) return Collections.emptyList();
        if (args.length == 1) {
            return filter(List.of("give", "take", "set", "balance", "vault", "help"), args[0]);
        }
        if (args.length == 2) {
            // `vault <args>` delegates to the Vault API diagnostics.
            if ("vault".equalsIgnoreCase(args[0])) {
                return filter(List.of("deposit", "withdraw"), args[1]);
            }
            // Only online players are offered, though give, take, set and balance also accept
            // offline names and UUID strings.
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return filter(names, args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps the options' order and original case: prefix Gi
     * yields give, and an empty prefix returns every option.
     */
    private List<String> filter(List<String> options, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        }
        return out;
    }

    private void help(CommandSender sender) {
        // Only the header carries the prefix; the detail lines are raw templates sent without
        // placeholders.
        sender.sendMessage(messages.message(sender, "admin.help.header"));
        sender.sendMessage(messages.raw(sender, "admin.help.give"));
        sender.sendMessage(messages.raw(sender, "admin.help.take"));
        sender.sendMessage(messages.raw(sender, "admin.help.set"));
        sender.sendMessage(messages.raw(sender, "admin.help.balance"));
        sender.sendMessage(messages.raw(sender, "admin.help.vault"));
    }
}

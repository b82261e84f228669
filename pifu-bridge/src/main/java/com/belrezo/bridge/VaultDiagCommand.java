/*
 * Diagnostic command that finds the Economy provider registered through Vault with Bukkit's
 * ServicesManager and exercises it for the player who runs it. After checking for a player sender
 * and a provider, it always reports the provider's name, enabled state, fractional digits and bank
 * support. With no arguments it then shows the player's balance. With deposit or withdraw and an
 * amount, it calls that provider method and reports the EconomyResponse. EcoCommand creates one
 * per /eco vault call and passes it the arguments after vault.
 */
package com.belrezo.bridge;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@code vault [deposit|withdraw <amount>]} — diagnostic that drives Vault's
 * {@link Economy} provider directly for the calling player.
 *
 * <p>Unlike the other {@link EcoCommand} sub-commands (RPC), this goes through
 * whatever {@link Economy} provider is registered with Vault. It reports the
 * provider's details, then either shows the player's balance or performs the
 * requested deposit/withdraw and reports the result.
 *
 * <p>Players only. Messages are localized via {@link Messages}.
 */
public final class VaultDiagCommand implements CommandExecutor {

    private final JavaPlugin plugin;
    private final Messages messages;

    public VaultDiagCommand(JavaPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds player for the balance and transaction calls below; console senders
        // stop here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.message(sender, "vault.players-only"));
            return true;
        }

        RegisteredServiceProvider<Economy> rsp =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // Without a registration, or with one whose provider is null, nothing else runs.
        if (rsp == null || rsp.getProvider() == null) {
            sender.sendMessage(messages.message(sender, "vault.no-provider"));
            return true;
        }
        Economy econ = rsp.getProvider();

        sender.sendMessage(messages.message(sender, "vault.info",
                econ.getName(), econ.isEnabled(), econ.fractionalDigits(), econ.hasBankSupport()));

        // No further arguments means a read-only balance query, formatted by the provider itself.
        if (args.length == 0) {
            double bal = econ.getBalance(player);
            sender.sendMessage(messages.message(sender, "vault.balance", player.getName(), econ.format(bal)));
            return true;
        }

        // Case-insensitive "deposit"/"withdraw".
        String action = normalize(args[0]);
        // An unknown action gets both the error line and the usage line.
        if (action == null) {
            sender.sendMessage(messages.message(sender, "vault.unknown-sub", args[0]));
            sender.sendMessage(messages.message(sender, "vault.usage"));
            return true;
        }
        // deposit alone, or deposit 10 with an extra token, hits this check; exactly action and
        // amount are required.
        if (args.length != 2) {
            sender.sendMessage(messages.message(sender, "vault.missing-amount", action));
            return true;
        }

        double amount;
        try {
            // The amount has no range check here, so the provider's own rules decide what a
            // negative or zero value does.
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(messages.message(sender, "vault.invalid-amount", args[1]));
            return true;
        }

        EconomyResponse resp = "deposit".equals(action)
                ? econ.depositPlayer(player, amount)
                : econ.withdrawPlayer(player, amount);

        // A non-null errorMessage selects the variant that also shows that message; both variants
        // report the success flag and the provider-formatted balance after the call.
        if (resp.errorMessage != null) {
            sender.sendMessage(messages.message(sender,
                    "vault.result-error", action, amount, resp.transactionSuccess(), econ.format(resp.balance), resp.errorMessage));
        } else {
            sender.sendMessage(messages.message(sender,
                    "vault.result", action, amount, resp.transactionSuccess(), econ.format(resp.balance)));
        }
        return true;
    }

    /**
     * Maps either word in any case to its lowercase form, and anything else to null.
     */
    private static String normalize(String raw) {
        if ("deposit".equalsIgnoreCase(raw)) return "deposit";
        if ("withdraw".equalsIgnoreCase(raw)) return "withdraw";
        return null;
    }
}

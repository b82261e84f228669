/*
 * Formats money for player messages. number() gives two decimals, currencyName() reads the
 * currency label from the plugin config, and money() joins the two with a space.
 */
package com.belrezo.bridge;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

/** Shared money formatting so all player-facing messages show balances identically. */
final class Amounts {

    private Amounts() {}

    /** Plain number with two decimal places, invariant decimal separator. */
    static String number(double amount) {
        // Locale.ROOT keeps the separator a dot whatever the server locale, so 1234.5 always
        // becomes "1234.50".
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Formatted number followed by the configured currency name. */
    static String money(JavaPlugin plugin, double amount) {
        return number(amount) + " " + currencyName(plugin);
    }

    /** Just the configured currency name ("currency.display-name", else "currency.plural"; "Coins" fallback). */
    static String currencyName(JavaPlugin plugin) {
        String display = plugin.getConfig().getString("currency.display-name", "");
        // A null or blank display name falls through to the plural name, and a blank plural falls
        // back to "Coins".
        if (display != null && !display.isBlank()) {
            return display;
        }

        String plural = plugin.getConfig().getString("currency.plural", "Coins");

        return (plural == null || plural.isBlank()) ? "Coins" : plural;
    }
}

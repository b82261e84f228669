/*
 * PlaceholderAPI expansion that answers %pifu_...% requests from the local BalanceCache and the
 * configured currency name, never contacting RPC. PlaceholderAPI calls onPlaceholderRequest with
 * the text after pifu_, and persist keeps the registration across PlaceholderAPI reloads.
 */
package com.belrezo.bridge;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI expansion exposing the synchronized balance. Reads only the
 * local {@link BalanceCache} — no RPC. Instantiated only when
 * PlaceholderAPI is installed (see {@link PifuPlaceholders}).
 * <ul>
 *   <li>{@code %pifu_currency%} — the currency name</li>
 *   <li>{@code %pifu_balance%} — the requesting player's cached balance</li>
 *   <li>{@code %pifu_balance_<name>%} — a cached player's balance by name
 *       (online or offline)</li>
 * </ul>
 * Players whose balance hasn't arrived on this node yet resolve to {@code 0}.
 */
public final class PifuExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final BalanceCache cache;

    public PifuExpansion(JavaPlugin plugin, BalanceCache cache) {
        this.plugin = plugin;
        this.cache = cache;
    }

    @Override
    public String getIdentifier() {
        return "pifu";
    }

    @Override
    public String getAuthor() {
        return "pifu";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Survive /papi reload.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Null or empty params render as empty text.
        if (params == null || params.isEmpty()) return "";

        // The fixed words match case-insensitively, so BALANCE and balance both work.
        String p = params.toLowerCase(Locale.ROOT);
        if (p.equals("currency")) return Amounts.currencyName(plugin);
        if (p.equals("balance")) {
            // A request without a player renders empty rather than 0.
            if (player == null) return "";
            // A player with no cached entry renders as 0 through getOrZero.
            return Amounts.number(cache.getOrZero(player.getUniqueId()));
        }
        if (p.startsWith("balance_")) {
            // Use the original-case remainder: the name follows the known prefix.
            String name = params.substring("balance_".length());
            // Only names already in the server's offline-player cache resolve; an unknown name
            // renders empty instead of 0.
            OfflinePlayer off = plugin.getServer().getOfflinePlayerIfCached(name);
            if (off == null) return "";
            return Amounts.number(cache.getOrZero(off.getUniqueId()));
        }
        // null tells PlaceholderAPI this expansion does not handle the placeholder.
        return null;
    }
}

/*
 * Builds a VaultEconomy from the given source of the current client, the cache and the currency
 * settings, and registers it with the server's services manager as the Economy provider at highest
 * priority, owned by the plugin.
 */
package com.belrezo.bridge;

import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the bridge's Vault provider.
 */
final class VaultHook {

	private VaultHook() {
	}

	static void register(final JavaPlugin plugin, final Supplier<RpcClient> rpc, final BalanceCache cache,
	    final int fractionalDigits, final String singular, final String plural) {
		final VaultEconomy provider = new VaultEconomy(rpc, cache, fractionalDigits, singular, plural);
		plugin.getServer().getServicesManager().register(Economy.class, provider, plugin, ServicePriority.Highest);
	}
}

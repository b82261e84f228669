/*
 * Implements the Vault Economy interface on top of a remote backend reached through RpcClient,
 * with BalanceCache holding the last known balance per player UUID. Every player overload funnels
 * into one of two private paths: balance for reads and has checks, and change for withdrawals and
 * deposits. A name is first turned into a UUID through PlayerResolver, or the UUID is taken from
 * the OfflinePlayer. World names are ignored throughout, every account is reported as existing,
 * and all bank operations answer NOT_IMPLEMENTED.
 */
package com.belrezo.bridge;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public final class VaultEconomy implements Economy {

	private final Supplier<RpcClient> rpc;
	private final BalanceCache cache;
	private final int fractionalDigits;
	private final String currencySingular;
	private final String currencyPlural;

	public VaultEconomy(final Supplier<RpcClient> rpc, final BalanceCache cache, final int fractionalDigits,
	    final String currencySingular, final String currencyPlural) {
		this.rpc = rpc;
		this.cache = cache;
		// A negative digit count is clamped to zero so format never builds a negative precision;
		// for example -2 becomes 0, and format(3.7) then gives 4 followed by the plural name.
		this.fractionalDigits = Math.max(0, fractionalDigits);
		this.currencySingular = currencySingular;
		this.currencyPlural = currencyPlural;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getName() {
		return "Pifu";
	}

	@Override
	public boolean hasBankSupport() {
		return false;
	}

	@Override
	public int fractionalDigits() {
		return this.fractionalDigits;
	}

	@Override
	public String format(final double amount) {
		// Builds a pattern such as %.2f from the digit count, and Locale.ROOT keeps the decimal
		// separator a dot whatever the server's default locale, so 1234.5 with two digits becomes
		// 1234.50.
		final String number = String.format(Locale.ROOT, "%." + this.fractionalDigits + "f", amount);
		// The singular name is picked only when the unrounded amount is exactly plus or minus one,
		// so 0.999 with two digits prints as 1.00 but still takes the plural name.
		final String name = Math.abs(amount) == 1.0 ? this.currencySingular : this.currencyPlural;

		return number + " " + name;
	}

	@Override
	public String currencyNamePlural() {
		return this.currencyPlural;
	}

	@Override
	public String currencyNameSingular() {
		return this.currencySingular;
	}

	@Override
	public boolean hasAccount(final String playerName) {
		// Accounts are never looked up or created here; every player counts as having one, and a
		// failed balance lookup simply reads as zero.
		return true;
	}

	@Override
	public boolean hasAccount(final OfflinePlayer player) {
		return true;
	}

	@Override
	public boolean hasAccount(final String playerName, final String worldName) {
		return true;
	}

	@Override
	public boolean hasAccount(final OfflinePlayer player, final String worldName) {
		return true;
	}

	@Override
	public boolean createPlayerAccount(final String playerName) {
		return true;
	}

	@Override
	public boolean createPlayerAccount(final OfflinePlayer player) {
		return true;
	}

	@Override
	public boolean createPlayerAccount(final String playerName, final String worldName) {
		return true;
	}

	@Override
	public boolean createPlayerAccount(final OfflinePlayer player, final String worldName) {
		return true;
	}

	@Override
	public double getBalance(final String playerName) {
		// A name that PlayerResolver cannot turn into a UUID gives null, which balance turns into
		// 0.0 rather than an error.
		return this.balance(this.resolve(playerName));
	}

	@Override
	public double getBalance(final OfflinePlayer player) {
		return this.balance(player.getUniqueId());
	}

	@Override
	public double getBalance(final String playerName, final String world) {
		return this.balance(this.resolve(playerName));
	}

	@Override
	public double getBalance(final OfflinePlayer player, final String world) {
		return this.balance(player.getUniqueId());
	}

	@Override
	public boolean has(final String playerName, final double amount) {
		// Compares against whatever balance returns, cached or 0.0 on a failed lookup, so an
		// unknown player passes only for amounts of zero or less.
		return this.balance(this.resolve(playerName)) >= amount;
	}

	@Override
	public boolean has(final OfflinePlayer player, final double amount) {
		return this.balance(player.getUniqueId()) >= amount;
	}

	@Override
	public boolean has(final String playerName, final String worldName, final double amount) {
		return this.balance(this.resolve(playerName)) >= amount;
	}

	@Override
	public boolean has(final OfflinePlayer player, final String worldName, final double amount) {
		return this.balance(player.getUniqueId()) >= amount;
	}

	@Override
	public EconomyResponse withdrawPlayer(final String playerName, final double amount) {
		return this.change("withdraw", this.resolve(playerName), amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(final OfflinePlayer player, final double amount) {
		return this.change("withdraw", player.getUniqueId(), amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(final String playerName, final String worldName, final double amount) {
		return this.change("withdraw", this.resolve(playerName), amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(final OfflinePlayer player, final String worldName, final double amount) {
		return this.change("withdraw", player.getUniqueId(), amount);
	}

	@Override
	public EconomyResponse depositPlayer(final String playerName, final double amount) {
		return this.change("deposit", this.resolve(playerName), amount);
	}

	@Override
	public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
		return this.change("deposit", player.getUniqueId(), amount);
	}

	@Override
	public EconomyResponse depositPlayer(final String playerName, final String worldName, final double amount) {
		return this.change("deposit", this.resolve(playerName), amount);
	}

	@Override
	public EconomyResponse depositPlayer(final OfflinePlayer player, final String worldName, final double amount) {
		return this.change("deposit", player.getUniqueId(), amount);
	}

	/**
	 * Answers from the cache when it holds the UUID, otherwise asks the backend with a zero amount
	 * and caches the reply; a missing or failed reply yields 0.0 and is not cached, so the next
	 * call asks again.
	 */
	private double balance(final UUID uuid) {
		if (uuid == null) {
			return 0.0;
		}
		if (this.cache.contains(uuid)) {
			return this.cache.getOrZero(uuid);
		}
		final CommandResponse resp = this.request("balance", uuid, 0.0);
		if (resp == null || !resp.ok) {
			return 0.0;
		}
		this.cache.put(uuid, resp.balance);
		return resp.balance;
	}

	/**
	 * Rejects a null UUID or negative amount before any request, then sends the type as the
	 * command name. A zero amount passes and is sent as is.
	 */
	private EconomyResponse change(final String type, final UUID uuid, final double amount) {
		if (uuid == null) {
			return new EconomyResponse(0.0, 0.0, ResponseType.FAILURE, "Unknown player");
		}
		if (amount < 0.0) {
			return new EconomyResponse(0.0, this.balance(uuid), ResponseType.FAILURE, "Negative amount");
		}
		final CommandResponse resp = this.request(type, uuid, amount);
		if (resp == null) {
			// With no reply nothing is cached, and the balance reported comes from balance, which
			// may itself contact the backend.
			return new EconomyResponse(0.0, this.balance(uuid), ResponseType.FAILURE,
			    "Economy backend did not respond");
		}
		// The reply's balance is cached even when the backend refuses the change, so later reads
		// show the backend's figure.
		this.cache.put(uuid, resp.balance);
		if (!resp.ok) {
			// NO_FUNDS maps to a fixed text, a null message to a generic one, and any other
			// message passes through unchanged.
			final String message = "NO_FUNDS".equals(resp.message) ? "Insufficient funds"
			    : resp.message == null ? "Transaction failed" : resp.message;
			return new EconomyResponse(0.0, resp.balance, ResponseType.FAILURE, message);
		}
		// The requested amount is echoed as the amount moved, and the new balance is the backend's
		// value rather than one computed here.
		return new EconomyResponse(amount, resp.balance, ResponseType.SUCCESS, null);
	}

	private CommandResponse request(final String type, final UUID uuid, final double amount) {
		// The UUID must be non-null; both balance and change check this before calling.
		return this.rpc.get().request(type, uuid.toString(), amount);
	}

	private UUID resolve(final String name) {
		return PlayerResolver.resolve(name);
	}

	@Override
	public EconomyResponse createBank(final String name, final String player) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse createBank(final String name, final OfflinePlayer player) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse deleteBank(final String name) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse bankBalance(final String name) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse bankHas(final String name, final double amount) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse bankWithdraw(final String name, final double amount) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse bankDeposit(final String name, final double amount) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse isBankOwner(final String name, final String playerName) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse isBankOwner(final String name, final OfflinePlayer player) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse isBankMember(final String name, final String playerName) {
		return this.notImplemented();
	}

	@Override
	public EconomyResponse isBankMember(final String name, final OfflinePlayer player) {
		return this.notImplemented();
	}

	@Override
	public List<String> getBanks() {
		// Returns an empty list because this method's return type cannot carry a NOT_IMPLEMENTED
		// response.
		return Collections.emptyList();
	}

	private EconomyResponse notImplemented() {
		return new EconomyResponse(0.0, 0.0, ResponseType.NOT_IMPLEMENTED, "Banks are not supported by Pifu");
	}
}

/*
 * Turns a UUID string or a player name into a UUID using only what this server knows, returning
 * null when it cannot.
 */
package com.belrezo.bridge;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves a player identifier (a UUID string or a player name) to a {@link UUID}
 * on <b>this</b> node. Names resolve from the live server or Bukkit's local
 * offline cache.
 */
final class PlayerResolver {

    private PlayerResolver() {
    }

    /** Returns the player's UUID, or null if it cannot be resolved locally. */
    static UUID resolve(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) return null;
        String value = nameOrUuid.trim();
        try {
            // A well-formed UUID string is returned as is, whether or not that player has ever
            // joined.
            return UUID.fromString(value);
        } catch (IllegalArgumentException notUuid) {
            // not a UUID string -> treat as a player name
        }
        // getPlayerExact matches an online player's full name, ignoring case.
        Player online = Bukkit.getPlayerExact(value);
        if (online != null) return online.getUniqueId();
        // Only accept a cached name that is online or has played before, so unknown names yield null.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(value);
        return cached != null && (cached.isOnline() || cached.hasPlayedBefore()) ? cached.getUniqueId() : null;
    }
}

/*
 * Stand-in for PlaceholderAPI's expansion base class: register() records the expansion under its
 * identifier, in place of an earlier one, so the host side can ask it for %identifier_params% placeholders.
 */
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() {
        REGISTERED.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    /** The expansions registered so far, by lower-case identifier (host side). */
    public static Map<String, PlaceholderExpansion> registered() { return REGISTERED; }
}

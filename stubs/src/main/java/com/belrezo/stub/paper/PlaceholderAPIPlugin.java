/* Stand-in for the PlaceholderAPI plugin (host side): renders %identifier_params% through the registered expansions. */
package com.belrezo.stub.paper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");

    public static PluginDescriptionFile description() {
        return new PluginDescriptionFile(new ByteArrayInputStream(
                ("name: PlaceholderAPI\nversion: 2.11.6\nmain: " + PlaceholderAPIPlugin.class.getName()).getBytes(StandardCharsets.UTF_8)));
    }

    /** Replaces each placeholder an expansion answers; the others stay as written. */
    public static String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = PlaceholderExpansion.registered().get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

/*
 * Holds localized message templates keyed by language and renders them for players, other senders
 * and the console. reload builds a fresh map from the bundled zh_CN and en_US resources, merges
 * any override files from the data folder onto it and swaps it into byLang. Every lookup then goes
 * through get, which normalizes the language, falls back to defaultLang and finally to the key
 * itself. forcedLang and defaultLang are set together by reload and decide whether each player's
 * client locale is used. Placeholders {0}, {1} and so on are plain text replacements done by
 * render.
 */
package com.belrezo.bridge;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads messages from YAML resources, one file per language, bundled inside the
 * plugin jar at {@code messages/messages_<lang>.yml}. Supports Chinese ({@code zh_CN},
 * the default) and English ({@code en_US}). Unless a language is forced, this reads
 * {@link org.bukkit.entity.Player#getLocale()} and picks that language's strings
 * per message, so messages follow each player's client language. Console output
 * uses the default language.
 *
 * <p><b>Overrides.</b> Place {@code messages_<lang>.yml} (same keys) in the
 * {@code lang} folder of the plugin's data folder. Override keys are
 * <b>merged onto</b> the bundled base, so a partial file is valid — missing keys
 * fall back to the bundled value.
 * The language setting takes a locale such as {@code zh_CN}, {@code zh-cn},
 * {@code zh-TW}, or {@code en_US}; empty or {@code auto} enables per-player locale.
 *
 * <p>Lookup is tolerant: anything missing in the resolved language falls back to
 * the default language, and finally to the key itself.
 */
public final class Messages {

    /** Languages whose defaults are bundled in the jar. */
    private static final String[] BUNDLED = {"zh_CN", "en_US"};

    private final JavaPlugin plugin;
    /**
     * Language tag to parsed templates. It is replaced as a whole only inside the synchronized
     * reload, and is keyed by the bundled names plus any override file names.
     */
    private volatile Map<String, YamlConfiguration> byLang = new HashMap<>();
    /** Non-null => force this language for everyone; null => per-player locale. */
    private volatile String forcedLang;
    /** Language used for console output and as the fallback base. */
    private volatile String defaultLang;

    public Messages(JavaPlugin plugin, String language) {
        this.plugin = plugin;
        reload(language);
    }

    /** Reloads all bundled + override messages and re-resolves the language mode. */
    public synchronized void reload(String language) {
        // Null, blank or auto selects per-player mode, with zh_CN as the console and fallback
        // language. Anything else is normalized and forced for everyone: en-GB forces en_US, while
        // an unrecognized value such as de forces zh_CN.
        String raw = language == null ? "" : language.trim();
        if (raw.isEmpty() || "auto".equalsIgnoreCase(raw)) {
            forcedLang = null;
            defaultLang = BUNDLED[0];
        } else {
            forcedLang = normalizeLang(raw, BUNDLED[0]);
            defaultLang = forcedLang;
        }
        // Everything is loaded into a separate map first and then swapped in whole, so a reader never
        // sees a partly filled map.
        Map<String, YamlConfiguration> fresh = new HashMap<>();
        for (String lang : BUNDLED) {
            fresh.put(lang, load(lang));
        }
        loadOverrides(fresh);
        byLang = fresh;
    }

    /** The language to render for {@code player}: the forced one, else their locale. */
    public String resolveLang(Player player) {
        String forced = forcedLang;
        return forced != null ? forced : langOf(player);
    }

    /**
     * Renders {@code key} for the console (default language) with {@code {0}, {1}, ...}
     * placeholders. Use this for all server-side log lines.
     */
    public String console(String key, Object... args) {
        return render(get(defaultLang, key), args);
    }

    /** Returns the raw (unrendered) template for {@code key} in the player's language. */
    public String get(Player player, String key) {
        return get(resolveLang(player), key);
    }

    /** Renders {@code key} with {@code {0}, {1}, ...} placeholders for {@code player}. */
    public String format(Player player, String key, Object... args) {
        return render(get(resolveLang(player), key), args);
    }

    /**
     * Renders {@code key} for {@code player} with the {@code prefix} message
     * prepended — the usual way to send a feedback line to a player.
     */
    public String message(Player player, String key, Object... args) {
        // The prefix is looked up in the same language as the body, so a player on en_US gets both
        // in English.
        String lang = resolveLang(player);
        return get(lang, "prefix") + render(get(lang, key), args);
    }

    /**
     * Like {@link #message(Player, String, Object...)} but accepts any {@link CommandSender}:
     * players get their per-locale message, non-player senders get the default language.
     */
    public String message(CommandSender sender, String key, Object... args) {
        // Console and other non-player senders get defaultLang, which is the forced language when
        // one is set.
        String lang = (sender instanceof Player p) ? resolveLang(p) : defaultLang;
        return get(lang, "prefix") + render(get(lang, key), args);
    }

    /**
     * Returns the unrendered template for {@code key} in the sender's language,
     * without the prefix.
     */
    public String raw(CommandSender sender, String key) {
        String lang = (sender instanceof Player p) ? resolveLang(p) : defaultLang;
        return get(lang, key);
    }

    /** Returns the raw template for {@code key} in {@code lang}, with fallbacks. */
    public String get(String lang, String key) {
        // Example: lang zh-TW normalizes to zh_CN. If zh_CN lacks the key and defaultLang is
        // en_US, the en_US value is used; if neither has it, the key string itself is returned, so
        // callers never get null.
        String resolved = normalizeLang(lang, defaultLang);
        String value = lookup(resolved, key);
        if (value == null) value = lookup(defaultLang, key);
        return value == null ? key : value;
    }

    /** Renders {@code key} for {@code lang} with {@code {0}, {1}, ...} placeholders. */
    public String format(String lang, String key, Object... args) {
        return render(get(lang, key), args);
    }

    /** The configured default (console) language. */
    public String defaultLang() {
        return defaultLang;
    }

    private String lookup(String lang, String key) {
        YamlConfiguration cfg = byLang.get(lang);
        // getString returns null for a missing key, which get treats as a miss and moves on to the
        // next fallback.
        return cfg == null ? null : cfg.getString(key);
    }

    private YamlConfiguration load(String lang) {
        // Bundled files live inside the jar. A missing resource and a parse failure both yield an
        // empty configuration, so startup continues and lookups fall through to the default
        // language or the key.
        String resource = "messages/messages_" + lang + ".yml";
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) return new YamlConfiguration();
            YamlConfiguration cfg = new YamlConfiguration();
            cfg.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return cfg;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load bundled messages for " + lang + ": " + e);
            return new YamlConfiguration();
        }
    }

    /**
     * Only files named messages_<lang>.yml in the lang folder are read; the text between prefix
     * and extension becomes the map key, so messages_en_US.yml merges into en_US.
     */
    private void loadOverrides(Map<String, YamlConfiguration> target) {
        File dir = new File(plugin.getDataFolder(), "lang");
        if (!dir.isDirectory()) return;
        File[] files = dir.listFiles((d, name) -> name.startsWith("messages_") && name.endsWith(".yml"));
        if (files == null) return;
        for (File f : files) {
            String lang = f.getName().substring("messages_".length(), f.getName().length() - ".yml".length());
            try {
                YamlConfiguration override = YamlConfiguration.loadConfiguration(f);
                // A language without a bundled file starts from an empty base.
                YamlConfiguration base = target.computeIfAbsent(lang, k -> new YamlConfiguration());
                // getKeys(true) also lists nested paths. Only string values are copied, so
                // sections and non-string values leave the bundled entry in place, and a partial
                // file overrides just the keys it sets.
                for (String key : override.getKeys(true)) {
                    if (override.isString(key)) base.set(key, override.getString(key));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load message override " + f.getName() + ": " + e);
            }
        }
    }

    /** Maps a {@link Player#getLocale()} value to a bundled language (no per-player cache). */
    static String langOf(Player player) {
        // Evaluated on every lookup, so a player who changes client language is picked up on their
        // next message.
        String raw = player.getLocale(); // e.g. "zh_cn", "en_us", "zh-TW"
        return normalizeLang(raw, BUNDLED[0]);
    }

    /**
     * Maps a locale string to a bundled language. zh (any region) -> zh_CN;
     * en (any region) -> en_US; anything else -> {@code fallback}.
     */
    static String normalizeLang(String raw, String fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        // Dashes become underscores and case is dropped before taking the part before the first
        // underscore. zh-TW becomes zh_tw, base zh, result zh_CN; en_us gives en_US; fr_FR returns
        // fallback.
        String lower = raw.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        String base = lower.contains("_") ? lower.substring(0, lower.indexOf('_')) : lower;
        return switch (base) {
            case "zh" -> "zh_CN";
            case "en" -> "en_US";
            default -> fallback;
        };
    }

    private static String render(String pattern, Object... args) {
        // A null pattern or no arguments returns the pattern unchanged. Each index is replaced
        // everywhere it appears: {0} x {1} with args 3 and apples gives 3 x apples, and a
        // placeholder with no matching argument stays as written.
        if (pattern == null || args == null || args.length == 0) return pattern;
        String out = pattern;
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }
}

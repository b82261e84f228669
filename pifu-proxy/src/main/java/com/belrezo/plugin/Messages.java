/*
 * Resolves player-facing and console text by dotted key and language, filling in {0}-style
 * placeholders. reload chooses the forced and default languages, then builds a fresh per-language
 * table: bundled classpath YAML first, then override files from the language directory laid over
 * it. The finished table is swapped in with a single assignment. get tries the resolved language,
 * then the default language, then returns the key itself. message, format and console all build on
 * get, and message also adds the "prefix" entry. The constructor calls reload, so an instance can
 * be used as soon as it exists.
 */
package com.belrezo.plugin;

import com.velocitypowered.api.proxy.Player;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Lightweight i18n for player-facing chat. Bundled {@code messages_zh_CN/en_US.yml}
 * are the fallback; optional overrides live in {@code plugins/pifu/lang/messages_<lang>.yml}
 * so text can be fixed or added without touching {@code config.yml}.
 *
 * <p>Player lines follow the player's Minecraft client locale unless a language is
 * configured; the proxy console uses the configured language ({@code zh_CN} when
 * {@code auto}). Never uses the JVM default locale.</p>
 */
public final class Messages {

    private static final Logger log = LoggerFactory.getLogger("pifu-messages");

    /** Supported bundles; {@code "zh"}/{@code "en"} map to {@code zh_CN}/{@code en_US}. */
    private static final String[] BUNDLED = {"zh_CN", "en_US"};

    /**
     * Scanned again on every reload. When it is null or not a directory, only bundled text is
     * used.
     */
    private final Path langDir;
    /** Non-null when forcing every player's language regardless of client locale. */
    private volatile String forcedLang;
    /** Console + default-player language when not following client locale. */
    private volatile String defaultLang;
    /** lang → flattened dotted-key map (bundled ← overrides applied). */
    private volatile Map<String, Map<String, String>> byLang = new HashMap<>();

    public Messages(Path langDir, String language) {
        this.langDir = langDir;
        reload(language);
    }

    /** (Re)load bundled defaults then overlay any files in the language directory. */
    public synchronized void reload(String language) {
        // A null language is treated like blank, which means "auto".
        String raw = language == null ? "" : language.trim();
        // Auto mode forces no language, so players follow their client locale while the console
        // uses zh_CN.
        if (raw.isEmpty() || "auto".equalsIgnoreCase(raw)) {
            this.forcedLang = null;
            this.defaultLang = "zh_CN";
        } else {
            // The configured value is normalized and then forced for every player. For example,
            // "en-GB" becomes en_US, and an unrecognized code such as "fr" becomes zh_CN.
            this.forcedLang = normalizeLang(raw, "zh_CN");
            this.defaultLang = this.forcedLang;
        }

        // The table is built off to the side and published with one volatile write, so a
        // concurrent get sees either the whole old table or the whole new one.
        Map<String, Map<String, String>> fresh = new HashMap<>();
        for (String lang : BUNDLED) {
            fresh.put(lang, loadBundled(lang));
        }
        // Overrides run after the bundled load so they replace individual keys rather than whole
        // languages.
        loadOverrides(langDir, fresh);
        this.byLang = fresh;
    }

    /** Look up a key for a language, falling back to the default language, then the key itself. */
    public String get(String lang, String key) {
        // Normalizing maps inputs such as "en" or "EN-us" to en_US. Anything unrecognized resolves
        // to defaultLang.
        String resolved = normalizeLang(lang, defaultLang);
        String value = lookup(resolved, key);
        if (value == null) {
            value = lookup(defaultLang, key);
        }
        // When neither language has the key, the key itself is returned, so a missing entry shows
        // up as text like "admin.reload-ok" instead of null.
        return value == null ? key : value;
    }

    /** Format a key with {@code {0} {1} …} placeholders. */
    public String format(String lang, String key, Object... args) {
        return render(get(lang, key), args);
    }

    /** Player-visible line: {@code prefix} + formatted message in the player's resolved language. */
    public Component message(Player player, String key, Object... args) {
        String lang = resolveLang(player);
        // Both parts are looked up in the player's language, but args are applied only to the
        // message body, so any placeholders inside the prefix stay literal.
        return Component.text(get(lang, "prefix") + render(get(lang, key), args));
    }

    /** Resolved language for a player (forced language wins, else client locale). */
    public String resolveLang(Player player) {
        String forced = this.forcedLang;
        // The volatile field is read once, so a concurrent reload cannot change it between the
        // null check and its use.
        return forced != null ? forced : langOf(player);
    }

    /** Language used for proxy console lines and default player fallbacks. */
    public String defaultLang() {
        return defaultLang;
    }

    /** Console-line formatted in the default language (no chat prefix). */
    public String console(String key, Object... args) {
        return render(get(defaultLang, key), args);
    }

    private String lookup(String lang, String key) {
        // An unknown language yields null, and get treats that the same as a missing key.
        Map<String, String> map = byLang.get(lang);
        return map == null ? null : map.get(key);
    }

    // ---------------- loading ----------------

    private Map<String, String> loadBundled(String lang) {
        String resource = "messages/messages_" + lang + ".yml";
        // The leading slash makes the lookup absolute from the classpath root. A missing resource
        // yields an empty map, so that language simply falls back.
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            if (in == null) return new HashMap<>();
            // Decoding is fixed to UTF-8, so non-ASCII text reads the same whatever the platform
            // charset is. SnakeYAML returns null for an empty document, and flatten turns that
            // into an empty map.
            Map<String, Object> raw = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return flatten(raw);
        } catch (Exception e) {
            // Any read or parse failure degrades to an empty bundle instead of aborting the
            // reload.
            log.warn("Failed to load bundled messages for {}: {}", lang, e.toString());
            return new HashMap<>();
        }
    }

    private void loadOverrides(Path langDir, Map<String, Map<String, String>> target) {
        if (langDir == null || !Files.isDirectory(langDir)) return;
        try (Stream<Path> stream = Files.list(langDir)) {
            stream.filter(p -> {
                String n = p.getFileName().toString();
                return n.startsWith("messages_") && n.endsWith(".yml");
            }).forEach(p -> {
                String n = p.getFileName().toString();
                // The language code is whatever sits between the prefix and the suffix, so
                // "messages_en_US.yml" gives "en_US".
                String lang = n.substring("messages_".length(), n.length() - ".yml".length());
                try {
                    Map<String, Object> raw = new Yaml().load(Files.readString(p, StandardCharsets.UTF_8));
                    for (Map.Entry<String, String> e : flatten(raw).entrySet()) {
                        // Each override key replaces or adds one entry. Keys not present in the
                        // file keep their bundled text, and a language that isn't bundled gets a
                        // new map created for it.
                        target.computeIfAbsent(lang, k -> new HashMap<>()).put(e.getKey(), e.getValue());
                    }
                } catch (Exception e) {
                    // A broken file is skipped with a warning, and the remaining files still load.
                    log.warn("Failed to load message override {}: {}", n, e.toString());
                }
            });
        } catch (Exception e) {
            log.warn("Failed to list language directory {}: {}", langDir, e.toString());
        }
    }

    /**
     * Turns nested YAML maps into one level of dotted keys. A null root, such as from an empty
     * file, yields an empty map.
     */
    private static Map<String, String> flatten(Map<String, Object> raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        flattenInto("", raw, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void flattenInto(String prefix, Map<String, Object> raw, Map<String, String> out) {
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            // For example, {admin: {reload-ok: "x"}} becomes the entry "admin.reload-ok" = "x".
            String key = prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey();
            Object value = e.getValue();
            if (value instanceof Map<?, ?> nested) {
                flattenInto(key, (Map<String, Object>) nested, out);
            } else if (value != null) {
                out.put(key, String.valueOf(value));
            }
        }
    }

    // ---------------- helpers ----------------

    /** Language for a player based on their client locale; falls back to {@code zh_CN}. */
    static String langOf(Player player) {
        try {
            // Only the language part of the locale is used, so en_GB and en_US both resolve to
            // en_US. Any failure while reading client settings falls back to zh_CN.
            var locale = player.getPlayerSettings().getLocale();
            return normalizeLang(locale == null ? null : locale.getLanguage(), "zh_CN");
        } catch (Throwable t) {
            return "zh_CN";
        }
    }

    /** Map a free-form language string to one of the bundled codes, or {@code fallback}. */
    static String normalizeLang(String raw, String fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        // For example, "zh-TW" becomes "zh_tw", its base "zh" is taken, and the result is zh_CN.
        String lower = raw.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        String base = lower.contains("_") ? lower.substring(0, lower.indexOf('_')) : lower;
        return switch (base) {
            case "zh" -> "zh_CN";
            case "en" -> "en_US";
            default -> fallback;
        };
    }

    private static String render(String pattern, Object... args) {
        // With no args the pattern is returned untouched, so literal braces in it survive.
        if (pattern == null || args == null || args.length == 0) return pattern;
        String out = pattern;
        for (int i = 0; i < args.length; i++) {
            // Each index is replaced wherever it occurs. For example, "{1} paid {0}" with ("a",
            // "b") gives "b paid a". Placeholders with no matching arg, such as {2}, stay as
            // written.
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }
}

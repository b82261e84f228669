/*
 * Reads config.yml with SnakeYAML into per-section maps plus a parsed storage setting, then
 * answers typed lookups by parsing the stored values on each call. Because accessors read the maps
 * live, reload can refill the same maps in place and every holder of this instance sees the new
 * values. A missing or empty file yields all defaults.
 */
package com.belrezo.core;

import com.belrezo.api.StorageConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** View over config.yml. */
public final class PifuConfig {
    private final StorageConfig storage;
    /**
     * The whole top-level document; language, metrics, license and get read from it rather than
     * from a dedicated section.
     */
    private final Map<String, Object> raw;
    private final Map<String, Object> sync;
    private final Map<String, Object> rpc;
    private final Map<String, Object> currency;
    private final Map<String, Object> baltop;

    private PifuConfig(StorageConfig storage, Map<String, Object> raw,
                       Map<String, Object> sync, Map<String, Object> rpc,
                       Map<String, Object> currency, Map<String, Object> baltop) {
        this.storage = storage; this.raw = raw; this.sync = sync;
        this.rpc = rpc; this.currency = currency; this.baltop = baltop;
    }

    /** Reload tunable values from disk (does not replace the storage settings). */
    public void reload(Path file) {
        // The new file is fully read and parsed before anything is cleared, so a read error or an
        // unknown storage type throws here and leaves the current values untouched.
        PifuConfig fresh = load(file);
        // apply mutable knobs in place
        this.currency.clear(); this.currency.putAll(fresh.currency);
        this.baltop.clear(); this.baltop.putAll(fresh.baltop);
        this.raw.clear(); this.raw.putAll(fresh.raw);
        this.rpc.clear(); this.rpc.putAll(fresh.rpc);
        this.sync.clear(); this.sync.putAll(fresh.sync);
    }

    public static PifuConfig load(Path file) {
        Map<String, Object> root;
        if (Files.exists(file)) {
            try {
                // An empty file makes SnakeYAML return null, which is handled below.
                root = new Yaml().load(Files.readString(file));
            } catch (IOException e) {
                throw new RuntimeException("Failed to read config: " + file, e);
            }
            if (root == null) root = new LinkedHashMap<>();
        } else {
            root = new LinkedHashMap<>();
        }

        // A missing section becomes an empty map; a section whose value is not a mapping throws
        // ClassCastException here.
        Map<String, Object> storageMap = (Map<String, Object>) root.getOrDefault("storage", Map.of());
        Map<String, Object> syncMap = (Map<String, Object>) root.getOrDefault("sync", Map.of());
        Map<String, Object> rpcMap = (Map<String, Object>) root.getOrDefault("rpc", Map.of());
        Map<String, Object> currencyMap = (Map<String, Object>) root.getOrDefault("currency", Map.of());
        Map<String, Object> baltopMap = (Map<String, Object>) root.getOrDefault("baltop", Map.of());
        Path dataDir = file.toAbsolutePath().getParent();

        // Sections are copied into mutable maps, since Map.of() defaults cannot be cleared and
        // reload refills these maps in place.
        return new PifuConfig(
                parseStorage(storageMap, dataDir),
                new LinkedHashMap<>(root),
                new LinkedHashMap<>(syncMap),
                new LinkedHashMap<>(rpcMap),
                new LinkedHashMap<>(currencyMap),
                new LinkedHashMap<>(baltopMap));
    }

    private static StorageConfig parseStorage(Map<String, Object> m, Path dataDir) {
        // Type names are matched exactly, so anything other than lowercase sqlite or mysql throws.
        String type = String.valueOf(m.getOrDefault("type", "sqlite"));
        switch (type) {
            case "sqlite" -> {
                Path file = Path.of(String.valueOf(m.getOrDefault("file", "pifu.db")));
                // Example: with config.yml in directory D and file set to pifu.db, the database
                // path becomes D/pifu.db; an absolute path is kept as given.
                if (!file.isAbsolute()) file = dataDir.resolve(file);
                return StorageConfig.sqlite(file.toString());
            }
            case "mysql" -> {
                // Every connection field except the pool size can be overridden by its PIFU_MYSQL_
                // environment variable; a non-numeric port from either source throws
                // NumberFormatException.
                return StorageConfig.mysql(
                        env("PIFU_MYSQL_HOST", String.valueOf(m.getOrDefault("host", "localhost"))),
                        Integer.parseInt(env("PIFU_MYSQL_PORT",
                                String.valueOf(m.getOrDefault("port", 3306)))),
                        env("PIFU_MYSQL_DATABASE", String.valueOf(m.getOrDefault("database", "pifu"))),
                        env("PIFU_MYSQL_USERNAME", String.valueOf(m.getOrDefault("username", "root"))),
                        env("PIFU_MYSQL_PASSWORD", String.valueOf(m.getOrDefault("password", ""))),
                        Integer.parseInt(String.valueOf(m.getOrDefault("max-pool-size", 8))));
            }
            default -> throw new IllegalArgumentException("Unknown storage type: " + type);
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An unset or empty variable counts as absent, so the config value is used.
        return value == null || value.isEmpty() ? fallback : value;
    }

    public StorageConfig storage() { return storage; }
    /**
     * Boolean.parseBoolean treats anything but a case-insensitive true as false.
     */
    public boolean syncEnabled() { return Boolean.parseBoolean(String.valueOf(sync.getOrDefault("enabled", false))); }
    public String redisHost() { return String.valueOf(sync.getOrDefault("redis-host", "127.0.0.1")); }
    /**
     * Unlike baltopSize, a non-numeric port throws NumberFormatException to the caller.
     */
    public int redisPort() { return Integer.parseInt(String.valueOf(sync.getOrDefault("redis-port", 6379))); }
    public boolean rpcEnabled() { return Boolean.parseBoolean(String.valueOf(rpc.getOrDefault("enabled", true))); }
    public String rpcHost() { return String.valueOf(rpc.getOrDefault("host", "127.0.0.1")); }
    public int rpcPort() { return Integer.parseInt(String.valueOf(rpc.getOrDefault("port", 25566))); }
    public String rpcSecret() { return String.valueOf(rpc.getOrDefault("secret", "")); }
    public String currencyName() { return String.valueOf(currency.getOrDefault("display-name", "金币")); }
    /** UI language: "auto" or a specific language code. */
    public String language() {
        Object v = raw.get("language");
        return v == null ? "auto" : String.valueOf(v);
    }

    public int baltopSize() {
        try {
            // Clamped to 1..100, with 10 on unparseable input: a size of 500 gives 100, 0 gives 1,
            // and abc gives 10.
            return Math.max(1, Math.min(100, Integer.parseInt(String.valueOf(baltop.getOrDefault("size", 10)))));
        } catch (NumberFormatException e) { return 10; }
    }

    /** Whether metrics are enabled (default true). */
    public boolean metricsEnabled() {
        Object metrics = raw.get("metrics");
        // Only a metrics section that is a mapping with an enabled key changes the result; any
        // other shape keeps the default.
        if (metrics instanceof Map<?, ?> m) {
            Object v = m.get("enabled");
            if (v != null) return Boolean.parseBoolean(String.valueOf(v));
        }
        return true;
    }

    public String licenseKey() {
        Object license = raw.get("license");
        // An absent license section, or one that is not a mapping, yields an empty string.
        return license instanceof Map<?, ?> m ? String.valueOf(((Map) m).getOrDefault("key", "")) : "";
    }

    public String licenseServerId() {
        Object license = raw.get("license");
        return license instanceof Map<?, ?> m ? String.valueOf(((Map) m).getOrDefault("server-id", "")) : "";
    }

    public Object get(String path) {
        // Looks up a top-level key only; a dotted string such as metrics.enabled is not split into
        // nested sections.
        return raw.get(path);
    }
}

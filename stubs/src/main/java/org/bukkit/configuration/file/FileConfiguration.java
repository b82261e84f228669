/*
 * Stand-in for the Paper API: a configuration of nested sections addressed by dotted paths, with
 * defaults, read from and written to a file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    public abstract void load(Reader reader) throws IOException;

    protected abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public Object get(String path) {
        Object value = find(root, path);
        return value != null ? value : defaults.get(path);
    }

    /**
     * A value that exists only in the defaults counts as set in this stub, while Bukkit returns
     * false for it unless defaults are copied.
     */
    public boolean isSet(String path) { return get(path) != null; }
    public boolean isString(String path) { return get(path) instanceof String; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = find(root, path);
        return value != null && !(value instanceof Map) ? value.toString() : defaults.containsKey(path) ? String.valueOf(defaults.get(path)) : def;
    }

    public int getInt(String path, int def) {
        return find(root, path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return find(root, path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(root, path) instanceof Boolean b ? b : def;
    }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.compute(parts[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value);
    }

    /** Every path, sections included when deep. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect("", root, deep, keys);
        return keys;
    }

    private static void collect(String prefix, Map<?, ?> section, boolean deep, Set<String> out) {
        for (Map.Entry<?, ?> e : section.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof Map<?, ?> nested) collect(key + ".", nested, true, out);
        }
    }

    private static Object find(Map<?, ?> section, String path) {
        Object value = section;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(part);
        }
        return value;
    }
}

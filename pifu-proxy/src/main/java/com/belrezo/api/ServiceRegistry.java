package com.belrezo.api;

/**
 * Lookup of shared services; adapters and modules resolve services through {@code get}.
 */
public interface ServiceRegistry {
    <T> T get(Class<T> type);
    <T> void register(Class<T> type, T service);
}

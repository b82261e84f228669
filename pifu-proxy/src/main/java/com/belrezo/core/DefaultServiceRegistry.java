/*
 * Thread-safe ServiceRegistry keyed by the service type; registering a type again replaces the
 * earlier service, and an unknown type gives null.
 */
package com.belrezo.core;

import com.belrezo.api.ServiceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultServiceRegistry implements ServiceRegistry {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    @Override
    public <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }
}

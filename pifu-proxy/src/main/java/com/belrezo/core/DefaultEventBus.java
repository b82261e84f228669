/*
 * In-process EventBus: publish hands the event, on the caller's thread, to every listener
 * subscribed to its class or a supertype. A listener that throws is logged and the others still
 * run. Closing a subscription handle removes that listener.
 */
package com.belrezo.core;

import com.belrezo.api.EventBus;
import com.belrezo.api.PifuEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultEventBus implements EventBus {
    private static final Logger log = LoggerFactory.getLogger("pifu-events");

    private final Map<Class<?>, List<Consumer<? super PifuEvent>>> listeners = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PifuEvent> AutoCloseable subscribe(Class<T> type, Consumer<T> listener) {
        Consumer<? super PifuEvent> typed = e -> listener.accept((T) e);
        List<Consumer<? super PifuEvent>> list = listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
        list.add(typed);
        return () -> list.remove(typed);
    }

    @Override
    public void publish(PifuEvent event) {
        listeners.forEach((type, list) -> {
            if (!type.isInstance(event)) return;
            for (Consumer<? super PifuEvent> listener : list) {
                try {
                    listener.accept(event);
                } catch (RuntimeException e) {
                    log.warn("Listener for {} failed: {}", type.getSimpleName(), e.toString());
                }
            }
        });
    }
}

/*
 * Typed publish/subscribe contract; closing the returned handle ends that subscription.
 */
package com.belrezo.api;

import java.util.function.Consumer;

public interface EventBus {
    <T extends PifuEvent> AutoCloseable subscribe(Class<T> type, Consumer<T> listener);
    void publish(PifuEvent event);
}

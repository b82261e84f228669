/*
 * Channel subscription handle whose close throws no checked exception, so it fits
 * try-with-resources.
 */
package com.belrezo.api;

public interface Subscription extends AutoCloseable {
    @Override
    void close();
}

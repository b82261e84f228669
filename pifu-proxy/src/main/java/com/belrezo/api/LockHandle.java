/*
 * A held lock released by close, which is redeclared without a checked exception.
 */
package com.belrezo.api;

public interface LockHandle extends AutoCloseable {
    boolean isHeld();
    @Override
    void close();
}

package com.belrezo.libs.jackson.core;

/**
 * Interface that those objects that have a version number
 * should implement, to indicate version number of the implementation.
 */
public interface Versioned
{
    /**
     * Accessor for finding out version of the bundle that provided
     * this object.
     */
    Version version();
}

package com.belrezo.libs.jackson.annotation;

/**
 * Enumeration of ways to handle null values.
 */
public enum Nulls {
    /**
     * Use the null value as is.
     */
    SET,

    /**
     * Skip the null value.
     */
    SKIP,

    /**
     * Fail on the null value.
     */
    FAIL,

    /**
     * Use an empty value instead of the null value.
     */
    AS_EMPTY,

    /**
     * Use the default handling.
     */
    DEFAULT
}

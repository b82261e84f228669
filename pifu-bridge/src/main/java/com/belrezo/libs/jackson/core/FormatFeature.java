/*
 * Marker for per-format feature enums, redeclaring the JacksonFeature methods for default state,
 * bit mask and flag checks.
 */
package com.belrezo.libs.jackson.core;

import com.belrezo.libs.jackson.core.util.JacksonFeature;

/**
 * Marker interface for enumeration types that are Jackson
 * features for a specific data format.
 */
public interface FormatFeature extends JacksonFeature
{
    @Override
    public boolean enabledByDefault();

    @Override
    public int getMask();

    @Override
    public boolean enabledIn(int flags);
}

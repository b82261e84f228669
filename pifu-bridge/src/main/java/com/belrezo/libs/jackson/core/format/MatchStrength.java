package com.belrezo.libs.jackson.core.format;

/**
 * Simple value type used to define quality of match for auto-detection purposes.
 * Constants are ordered from weakest to strongest match.
 */
public enum MatchStrength
{
    /**
     * Data format is not supported.
     */
    NO_MATCH,

    /**
     * There is not enough evidence to decide.
     */
    INCONCLUSIVE,

    /**
     * There is some supportive evidence for the format.
     */
    WEAK_MATCH,

    /**
     * There is significantly conclusive evidence for the format.
     */
    SOLID_MATCH,

    /**
     * The format is identified uniquely.
     */
    FULL_MATCH

    ;
}

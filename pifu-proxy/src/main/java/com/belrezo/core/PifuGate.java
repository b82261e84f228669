/*
 * Process-wide holder of the current entitlement, read through static methods; until install runs
 * it holds the free entitlement.
 */
package com.belrezo.core;

import com.belrezo.license.Entitlement;

/**
 * The runtime premium gate. Holds the resolved {@link Entitlement} and answers
 * entitlement questions.
 */
public final class PifuGate {
    /**
     * volatile makes an installed entitlement visible to all threads; premium and allows each read
     * it separately, so call entitlement() once when both answers must agree.
     */
    private static volatile Entitlement current = Entitlement.free(null);

    private PifuGate() {}

    /** Install the entitlement; {@code null} falls back to the free entitlement. */
    public static void install(Entitlement entitlement) {
        current = entitlement == null ? Entitlement.free(null) : entitlement;
    }

    public static Entitlement entitlement() { return current; }

    public static boolean premium() { return current.isPremium(); }

    public static boolean allows(String feature) { return current.allows(feature); }
}

/*
 * Rounds amounts to whole cents, half up, from their decimal text, so 1.005 becomes 1.01.
 */
package com.belrezo.storage;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money {
    private Money() {}

    public static double round(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}

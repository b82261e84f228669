/*
 * Maps the configured storage type to a new, not yet initialised provider: exactly mysql or
 * sqlite, matched case-sensitively, with anything else throwing IllegalArgumentException.
 */
package com.belrezo.storage;

import com.belrezo.api.StorageConfig;
import com.belrezo.api.StorageProvider;

public final class StorageProviders {
    private StorageProviders() {}

    public static StorageProvider create(StorageConfig config) {
        return switch (config.type()) {
            case "mysql" -> new MySQLProvider();
            case "sqlite" -> new SQLiteProvider();
            default -> throw new IllegalArgumentException("Unsupported storage type: " + config.type());
        };
    }
}

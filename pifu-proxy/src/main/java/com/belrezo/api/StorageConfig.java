/*
 * Immutable storage settings: the type ("sqlite" or "mysql"), the SQLite file, and the MySQL
 * connection fields with the size of its connection pool. Fields that do not apply to the type
 * stay null or zero.
 */
package com.belrezo.api;

public record StorageConfig(String type, String file, String host, int port, String database,
                            String username, String password, int maxPoolSize) {

    public static StorageConfig sqlite(String file) {
        return new StorageConfig("sqlite", file, null, 0, null, null, null, 0);
    }

    public static StorageConfig mysql(String host, int port, String database, String username,
                                      String password, int maxPoolSize) {
        return new StorageConfig("mysql", null, host, port, database, username, password, maxPoolSize);
    }
}

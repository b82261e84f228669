/*
 * Module contract made of an id, the ids it depends on (none by default), and asynchronous enable
 * and disable steps.
 */
package com.belrezo.api;

import java.util.concurrent.CompletableFuture;

public interface PifuModule {
    String id();
    default String[] dependencies() { return new String[0]; }
    CompletableFuture<Void> onEnable(ModuleContext context);
    default CompletableFuture<Void> onDisable() { return CompletableFuture.completedFuture(null); }
}

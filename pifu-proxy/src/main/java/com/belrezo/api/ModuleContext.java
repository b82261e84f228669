/*
 * Wraps the service registry that ModuleManager passes to every module's onEnable.
 */
package com.belrezo.api;

public final class ModuleContext {
    private final ServiceRegistry registry;
    public ModuleContext(ServiceRegistry registry) { this.registry = registry; }
    public ServiceRegistry serviceRegistry() { return registry; }
}

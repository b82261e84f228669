/* The API for other plug-ins: the services the bootstrap registers, and module ordering. */
package com.belrezo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belrezo.api.EconomyService;
import com.belrezo.api.EventBus;
import com.belrezo.api.ModuleContext;
import com.belrezo.api.PifuModule;
import com.belrezo.api.ServiceRegistry;
import com.belrezo.api.StorageProvider;
import com.belrezo.plugin.PifuBootstrap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesAndModulesTest {
    @TempDir Path dir;

    @Test
    void bootstrapRegistersItsServices() throws Exception {
        // Only rpc.enabled is written, set to false. Every other setting is left out of the file.
        Path config = Files.writeString(dir.resolve("config.yml"), "rpc:\n  enabled: false\n");
        PifuBootstrap bootstrap = new PifuBootstrap(config);
        bootstrap.start().join();
        // The registry is itself registered under ServiceRegistry.class, so a plug-in that only
        // holds the registry can look the registry up like any other service.
        ServiceRegistry registry = bootstrap.registry().get(ServiceRegistry.class);
        assertSame(bootstrap.registry(), registry);
        assertSame(bootstrap.economy(), registry.get(EconomyService.class));
        assertSame(bootstrap.eventBus(), registry.get(EventBus.class));
        assertSame(bootstrap.storage(), registry.get(StorageProvider.class));
        bootstrap.stop().join();
    }

    /**
     * Each callback appends "enable <id>" or "disable <id>" to the shared log and completes at
     * once, so the log records the exact order the manager used.
     */
    private record Module(String id, String[] dependencies, List<String> log) implements PifuModule {
        @Override public CompletableFuture<Void> onEnable(ModuleContext context) {
            log.add("enable " + id);
            return CompletableFuture.completedFuture(null);
        }
        @Override public CompletableFuture<Void> onDisable() {
            log.add("disable " + id);
            return CompletableFuture.completedFuture(null);
        }
    }

    @Test
    void modulesStartAfterTheirDependenciesAndStopInReverse() {
        List<String> log = new CopyOnWriteArrayList<>();
        ModuleManager modules = new ModuleManager(new DefaultServiceRegistry());
        // shop is registered before bank and also names "missing", which is never registered. The
        // expected log below shows that start still succeeds and that bank is enabled first
        // despite the registration order.
        modules.register(new Module("shop", new String[]{"bank", "missing"}, log));
        modules.register(new Module("bank", new String[0], log));
        // A second module with the id bank is refused with IllegalArgumentException. It gets its
        // own list, so even a wrong call could not write to log.
        assertThrows(IllegalArgumentException.class, () -> modules.register(new Module("bank", new String[0], new ArrayList<>())));
        modules.start().join();
        // Once start has run, registration is closed and throws IllegalStateException, so "late"
        // never reaches the log.
        assertThrows(IllegalStateException.class, () -> modules.register(new Module("late", new String[0], log)));
        modules.stop().join();
        // Enable follows dependencies (bank, then shop) and disable runs in the reverse order
        // (shop, then bank). The unknown dependency "missing" does not keep shop from starting.
        assertEquals(List.of("enable bank", "enable shop", "disable shop", "disable bank"), log);
    }
}

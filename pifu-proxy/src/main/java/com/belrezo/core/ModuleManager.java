/*
 * Collects modules by id and, on start, enables them one at a time with every registered
 * dependency ahead of its dependents, all chained into one returned future. Registration is
 * refused once start has run. stop chains onDisable calls in the reverse of that order, so every
 * module is disabled before its dependencies.
 */
package com.belrezo.core;

import com.belrezo.api.ModuleContext;
import com.belrezo.api.PifuModule;
import com.belrezo.api.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** Registers and starts/stops modules in dependency order. */
public final class ModuleManager {
    /**
     * Insertion order is registration order: it sets the visit order in resolveOrder, whose result
     * stop walks in reverse.
     */
    private final Map<String, PifuModule> modules = new LinkedHashMap<>();
    private final ModuleContext context;
    private boolean started;

    public ModuleManager(ServiceRegistry registry) {
        this.context = new ModuleContext(registry);
    }

    public void register(PifuModule module) {
        if (started) throw new IllegalStateException("Cannot register module after start");
        if (modules.putIfAbsent(module.id(), module) != null) {
            throw new IllegalArgumentException("Duplicate module: " + module.id());
        }
    }

    /** Start all modules in dependency order. */
    public CompletableFuture<Void> start() {
        List<PifuModule> ordered = resolveOrder();
        this.started = true;
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (PifuModule m : ordered) {
            // thenCompose waits for the previous module's future; if one fails, later onEnable
            // calls are skipped and the returned future fails.
            chain = chain.thenCompose(v -> m.onEnable(context));
        }
        return chain;
    }

    /** Stop in reverse dependency order. */
    public CompletableFuture<Void> stop() {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        List<PifuModule> ordered = resolveOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            PifuModule m = ordered.get(i);
            chain = chain.thenCompose(v -> m.onDisable());
        }
        return chain;
    }

    private List<PifuModule> resolveOrder() {
        List<PifuModule> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (PifuModule m : modules.values()) {
            visit(m, done, result);
        }
        return result;
    }

    /**
     * Depth-first: dependencies are appended before the module itself, so with A depending on B
     * and A registered first, the order is B then A.
     */
    private void visit(PifuModule m, Set<String> done, List<PifuModule> result) {
        String id = m.id();
        if (done.contains(id)) return;
        // Marking before recursing stops a module reached twice, even through a dependency loop,
        // from being visited again.
        done.add(id);
        for (String dep : m.dependencies()) {
            PifuModule dm = modules.get(dep);
            // A dependency id with no registered module is ignored.
            if (dm != null) visit(dm, done, result);
        }
        result.add(m);
    }
}

/*
 * Process-wide registry that maps an integer id to a `Provider` and keeps the object it creates.
 * `get` calls the provider once and returns the cached object afterwards. Both methods are
 * synchronized, so two threads never create the same service twice.
 */
package com.dalsaria.flames.provider.support.locator.core.registry.holder;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务定位器：按编号注册服务的提供者，第一次get时创建服务并缓存
 */
public final class ServiceLocator {

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Map<Integer, Provider> providers = new HashMap<>();
    private final Map<Integer, Object> services = new HashMap<>();

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public synchronized void register(int id, Provider provider) {
        providers.put(id, provider);
        // Removing the cached object means the next `get` uses the new provider instead of
        // returning an object built by the old one.
        services.remove(id);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(int id) {
        // A provider that returns null is called again on each `get`, because a cached null looks
        // the same as a missing entry.
        Object service = services.get(id);
        if (service == null) {
            Provider provider = providers.get(id);
            if (provider == null) {
                // An id that was never registered gives null rather than an exception.
                return null;
            }
            service = provider.provide();
            services.put(id, service);
        }
        // The cast is not checked here; a wrong `T` fails with a `ClassCastException` at the
        // caller's assignment.
        return (T) service;
    }

    public interface Provider {
        Object provide();
    }
}

package com.torrotix.commons.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide registry of service singletons, looked up by type.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();

    private ServiceRegistry() {
    }

    /**
     * Registers the service under its own class, replacing any service registered under it.
     */
    public synchronized void registerService(Object service) {
        services.put(service.getClass(), service);
    }

    /**
     * Registers the service under the given type, replacing any service registered under it.
     */
    public synchronized <T> void registerService(Class<? super T> type, T service) {
        services.put(type, service);
    }

    /**
     * @return the service registered under the type or, failing that, the first registered service
     *         that is an instance of the type; null when there is none
     */
    public synchronized <T> T getInstance(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            for (Object candidate : services.values()) {
                if (type.isInstance(candidate)) {
                    service = candidate;
                    break;
                }
            }
        }
        return type.cast(service);
    }
}

/*
 * Keeps one service per name in a concurrent map; registering under a name already taken replaces
 * the earlier service, and unknown names give null.
 */
package com.torrotix.devilfish.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services a devilfish server offers, by name.
 */
public class ServiceRegistry {

    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();

    public void registerService(Service service) {
        services.put(service.getServiceName(), service);
    }

    public Service getService(String serviceName) {
        return services.get(serviceName);
    }
}

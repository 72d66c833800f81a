package com.torrotix.air.property.interceptors;

/**
 * Gives the process's interceptor registry for property entities.
 */
public class InterceptorRegistryLookup {

    private static final InterceptorRegistry registry = new InterceptorRegistry();

    private InterceptorRegistryLookup() {
    }

    public static InterceptorRegistry getInterceptorRegistry() {
        return registry;
    }
}

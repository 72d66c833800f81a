/*
 * Holds read interceptors and passes each read entity to all of them in the order they were added.
 */
package com.torrotix.air.property.interceptors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The read interceptors applied to property entities, in registration order.
 */
public class InterceptorRegistry {

    /**
     * A copy-on-write list lets interceptRead loop over a snapshot while registrations happen on
     * other threads.
     */
    private final List<ReadInterceptor> readInterceptors = new CopyOnWriteArrayList<ReadInterceptor>();

    public void registerReadInterceptor(ReadInterceptor interceptor) {
        readInterceptors.add(interceptor);
    }

    public void interceptRead(Object entity) {
        for (ReadInterceptor interceptor : readInterceptors) {
            interceptor.interceptRead(entity);
        }
    }
}

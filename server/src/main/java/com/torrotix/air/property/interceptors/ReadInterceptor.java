package com.torrotix.air.property.interceptors;

/**
 * Sees (and may adjust or refuse) each property entity read from storage.
 */
public interface ReadInterceptor {

    public void interceptRead(Object entity);
}

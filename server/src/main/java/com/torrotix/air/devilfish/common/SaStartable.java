/*
 * Lifecycle contract for components that can be started, queried and stopped.
 */
package com.torrotix.air.devilfish.common;

public interface SaStartable {
    void start() throws Exception;
    boolean isStarted();
    void stop();
}

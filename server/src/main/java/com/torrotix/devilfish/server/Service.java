package com.torrotix.devilfish.server;

/**
 * A service offered over devilfish connections, found by its name.
 */
public interface Service {

    String getServiceName();
}

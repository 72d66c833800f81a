/*
 * Holds one process-wide BrokerInterface in a static field; getBrokerInterface returns null until
 * one is set.
 */
package com.torrotix.ubuild.main.server.network.jms;

public class BrokerInterfaceFactory {
    private static BrokerInterface singleton;

    public static BrokerInterface getBrokerInterface() {
        return singleton;
    }

    public static void setBrokerInterface(BrokerInterface instance) {
        singleton = instance;
    }
}

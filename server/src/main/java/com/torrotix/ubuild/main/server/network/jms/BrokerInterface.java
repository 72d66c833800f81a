package com.torrotix.ubuild.main.server.network.jms;

/**
 * Control point for the agent message broker. The active instance is held by
 * BrokerInterfaceFactory.
 */
public interface BrokerInterface {
    BrokerType getType();
    void start() throws Exception;
    void stop() throws Exception;

    /** optional - may only be implemented for a non-Embedded (i.e. OutOfProcess) broker */
    void restart() throws Exception;
}

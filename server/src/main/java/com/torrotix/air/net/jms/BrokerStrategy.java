package com.torrotix.air.net.jms;

/**
 * Whether, and how, this process runs its own message broker.
 */
public interface BrokerStrategy {

    void start() throws Exception;

    void stop();
}

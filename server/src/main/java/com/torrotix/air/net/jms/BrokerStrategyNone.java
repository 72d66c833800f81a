package com.torrotix.air.net.jms;

/**
 * Runs no broker: the process connects to one elsewhere.
 */
public class BrokerStrategyNone implements BrokerStrategy {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}

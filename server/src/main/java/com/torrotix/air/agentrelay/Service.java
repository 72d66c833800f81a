package com.torrotix.air.agentrelay;

/**
 * A part of the agent relay that the relay starts in order and stops in reverse order.
 */
public interface Service {

    void start();

    void stop();
}

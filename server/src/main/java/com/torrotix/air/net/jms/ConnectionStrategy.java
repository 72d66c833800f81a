package com.torrotix.air.net.jms;

import javax.jms.Connection;

/**
 * Owns one started JMS connection that the messaging parts of a process share.
 */
public interface ConnectionStrategy {

    void start() throws Exception;

    void stop();

    Connection getConnection() throws Exception;
}

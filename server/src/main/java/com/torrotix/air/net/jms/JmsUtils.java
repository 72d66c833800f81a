/*
 * Closes JMS sessions, consumers and producers on cleanup paths. A null argument is skipped, and a
 * JMSException from close is logged at debug level and dropped, so a caller can close several
 * objects in a row without one failure stopping the rest.
 */
package com.torrotix.air.net.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Quiet closing of JMS objects; null is allowed.
 */
public final class JmsUtils {

    private static final Logger log = Logger.getLogger(JmsUtils.class);

    public static void close(Session session) {
        if (session != null) {
            try {
                session.close();
            }
            catch (JMSException e) {
                // Logged at debug level, so errors from closing stay out of normal logs.
                log.debug("Error closing JMS session", e);
            }
        }
    }

    public static void close(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            }
            catch (JMSException e) {
                log.debug("Error closing JMS consumer", e);
            }
        }
    }

    public static void close(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            }
            catch (JMSException e) {
                log.debug("Error closing JMS producer", e);
            }
        }
    }

    private JmsUtils() {
    }
}

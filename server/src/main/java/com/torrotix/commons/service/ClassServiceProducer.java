package com.torrotix.commons.service;

import org.w3c.dom.Element;

/**
 * Named in place of a service implementation when the service needs configuration: the
 * {@link ClassServiceLoader} creates the producer, hands it the service element and returns what
 * {@link #getService()} gives.
 */
public abstract class ClassServiceProducer {

    /**
     * @param config the service element of the configuration
     */
    public abstract void setConfiguration(Element config)
    throws Exception;

    /**
     * @return the configured service
     */
    public abstract Object getService();
}

package com.torrotix.commons.service;

import org.w3c.dom.Element;

/**
 * Finds the configuration of the services that a class provides. The implementation used is named
 * by the system property of this interface's name, and defaults to
 * {@link ClassServicesConfigurationLoaderImplXml}.
 */
public interface ClassServicesConfigurationLoader {

    /**
     * @param klass the class the service is provided for
     * @param serviceClass the type of the service
     * @return the service element, whose "class" attribute names the implementation or a
     *         {@link ClassServiceProducer}, and whose children are the producer's configuration;
     *         null when the class does not provide the service
     * @throws Exception if the configuration can not be read
     */
    Element getServiceConfiguration(Class<?> klass, Class<?> serviceClass)
    throws Exception;
}

package com.torrotix.commons.service;

import org.w3c.dom.Element;

/**
 * Loads the services a class provides, as configured through the
 * {@link ClassServicesConfigurationLoader}. A service is looked up for the exact class, not its
 * superclasses.
 */
public class ClassServiceLoader {

    private static ClassServicesConfigurationLoader configurationLoader = null;

    /**
     * @return the loader of the services of the class
     */
    public static ClassServiceLoader getInstance(Class<?> klass) {
        return new ClassServiceLoader(klass, getConfigurationLoader());
    }

    private static synchronized ClassServicesConfigurationLoader getConfigurationLoader() {
        if (configurationLoader == null) {
            String className = System.getProperty(ClassServicesConfigurationLoader.class.getName(),
                    ClassServicesConfigurationLoaderImplXml.class.getName());
            try {
                configurationLoader = (ClassServicesConfigurationLoader) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            }
            catch (Exception e) {
                throw new IllegalStateException("Unable to create the class services configuration loader "
                        + className, e);
            }
        }
        return configurationLoader;
    }

    private final Class<?> klass;
    private final ClassServicesConfigurationLoader loader;

    private ClassServiceLoader(Class<?> klass, ClassServicesConfigurationLoader loader) {
        this.klass = klass;
        this.loader = loader;
    }

    /**
     * @return a new instance of the service, or null when the class does not provide it
     * @throws IllegalStateException if the configured service can not be created
     */
    public Object loadService(Class<?> serviceClass) {
        try {
            Element config = loader.getServiceConfiguration(klass, serviceClass);
            if (config == null) {
                return null;
            }
            Object service = Class.forName(config.getAttribute("class"))
                .getDeclaredConstructor().newInstance();
            if (service instanceof ClassServiceProducer) {
                ClassServiceProducer producer = (ClassServiceProducer) service;
                producer.setConfiguration(config);
                service = producer.getService();
            }
            return service;
        }
        catch (Exception e) {
            throw new IllegalStateException("Unable to load the " + serviceClass.getName() + " service of "
                    + klass.getName(), e);
        }
    }
}

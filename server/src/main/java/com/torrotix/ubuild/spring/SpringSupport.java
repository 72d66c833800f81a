/*
 * Lazily builds Spring bean factories. A base factory is read from base.xml on the classpath and
 * post-processed by its own BeanFactoryPostProcessor beans. Each class can have a factory read
 * from "<class name>.spring.xml", with the base factory as its parent. getBeanFor walks a class's
 * superclass chain, asking each class's factory in turn, and returns the first bean found.
 * Factories are cached once loaded, but a class with no file is probed again on every call.
 */
package com.torrotix.ubuild.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.OrderComparator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class SpringSupport {
    private static final Logger log = Logger.getLogger(SpringSupport.class);
    
    private static final String DEFAULT_BASE_CONFIG_LOCATION = "base.xml";
    
    private static SpringSupport instance = new SpringSupport();
    
    public static SpringSupport getInstance() {
        return instance;
    }
    
    /**
     * Built on first request inside the synchronized getBaseBeanFactory, so it is loaded at most
     * once.
     */
    private BeanFactory baseFactory = null;
    /**
     * Holds entries only for classes whose config file exists. The explicit lock in
     * getBeanFactoryFor makes the check-then-load step atomic.
     */
    private Map<Class<?>, BeanFactory> class2factory =
        Collections.synchronizedMap(new HashMap<Class<?>, BeanFactory>());
    
    private SpringSupport() {
    }
    
    /**
     * Looks only in the base factory, never in class-specific ones.
     */
    public Object getBean(String name) {
        BeanFactory factory = getBaseBeanFactory();
        return factory.getBean(name);
    }
    
    public synchronized BeanFactory getBaseBeanFactory() {
        if (baseFactory == null) {
            baseFactory = loadBaseBeanFactory();
        }
        return baseFactory;
    }
    
    public Object getBeanFor(Object target, String name) {
        return getBeanFor(target.getClass(), name);
    }
    
    @SuppressWarnings("unchecked")
    public Object getBeanFor(Class targetClass, String name) {
        Object bean = null;
        BeanFactory factory = null;
        Class<?> classForFactory = targetClass;
        // Example: for C extends B, C's factory is asked first, then B's; Object's own file is
        // never consulted. Because each class factory has the base factory as its parent, Spring
        // also resolves names defined only in base.xml through the first class that has a file.
        while (bean == null && classForFactory != Object.class) {
            factory = getBeanFactoryFor(classForFactory);
            if (factory != null) {
                try {
                    bean = factory.getBean(name);
                }
                catch (NoSuchBeanDefinitionException exception) {
                    // bean not defined here; try the superclass' factory
                }
            }
            classForFactory = classForFactory.getSuperclass();
        }
        // An undefined name ends in a RuntimeException rather than a null return.
        if (bean == null) {
            throw new RuntimeException("Failed to get bean from factory '" + 
                name + "' for " + targetClass);
        }
        
        return bean;
    }
    
    @SuppressWarnings("unchecked")
    public BeanFactory getBeanFactoryFor(Class targetClass) {
        synchronized (class2factory) {
            BeanFactory result = class2factory.get(targetClass);
            if (result == null) {
                result = loadBeanFactoryFor(targetClass);
                if (result != null) {
                    log.debug("Mapping bean factory for " + targetClass + " to " + result);
                    class2factory.put(targetClass, result);
                }
            }
            return result;
        }
    }
    
    private BeanFactory loadBaseBeanFactory() {
        // Get base bean factory (base.xml)
        Resource resource = new ClassPathResource(DEFAULT_BASE_CONFIG_LOCATION);
        ConfigurableListableBeanFactory result = new XmlBeanFactory(resource);
        // Includes non-singleton processors but does not eagerly initialise other beans.
        // OrderComparator runs Ordered processors by ascending order value, with unordered ones
        // last.
        Map factoryProcessorMap =
            result.getBeansOfType(BeanFactoryPostProcessor.class, true, false);
        List<BeanFactoryPostProcessor> factoryProcessors =
            new ArrayList<BeanFactoryPostProcessor>(factoryProcessorMap.values());
        Collections.sort(factoryProcessors, new OrderComparator());
        for (BeanFactoryPostProcessor factoryProcessor : factoryProcessors) {
            factoryProcessor.postProcessBeanFactory(result);
        }
        return result;
    }
    
    private BeanFactory loadBeanFactoryFor(@SuppressWarnings("unchecked") Class targetClass) {
        // Example: Step maps to "com.torrotix.ubuild.step.Step.spring.xml" at the classpath root,
        // with dots kept rather than turned into folders.
        String path = targetClass.getName() + ".spring.xml";
        Resource resource = new ClassPathResource(path);
        BeanFactory result = null;
        if (resource.exists()) {
            // Making the base factory the parent lets beans in the class file refer to beans in
            // base.xml.
            result = new XmlBeanFactory(resource, getBaseBeanFactory());
        }
        return result;
    }
}

package com.torrotix.ubuild.domain.persistent;

import com.torrotix.ubuild.spring.SpringSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one identity generator per class in a static cache. A lookup walks from the requested
 * class up its superclass chain. On a miss, SpringSupport supplies an identity-generator-factory
 * bean for the requested class, and the generator it creates is cached under that exact class.
 * Both getGenerator methods are synchronized on the class, so concurrent misses for the same class
 * create only one generator.
 */
public abstract class IdentityGenerator {
    private static Map<Class, IdentityGenerator> class2instance = new HashMap();
    public static synchronized IdentityGenerator getGenerator(Object o) {
        return getGenerator(o.getClass());
    }
    public static synchronized IdentityGenerator getGenerator(Class c) {
        IdentityGenerator result = null;

        Class classToCheck = c;
        // Example: for C extends B when B already has an entry, the walk returns B's generator and
        // adds no entry for C.
        while (result == null && classToCheck != null) {
            result = class2instance.get(classToCheck);
            if (result == null) {
                classToCheck = classToCheck.getSuperclass();
            }
        }
            
        if (result == null) {
            IdentityGeneratorFactory factory = 
                (IdentityGeneratorFactory) SpringSupport.getInstance().getBeanFor(c, "identity-generator-factory");
            result = factory.createFor(c);
            class2instance.put(c, result);
        }

        return result;
    }

    public abstract void assignIdentity(Persistent object) throws PersistenceException;
}

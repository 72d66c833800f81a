/*
 * Finds a singleton factory for a runtime class by naming convention: for class X it loads the
 * class named X + "Factory" and calls that class's static getInstance(). getFactory starts at the
 * given class and walks up the superclass chain until some level yields a factory, so a subclass
 * without its own factory uses its nearest ancestor's. Successful lookups are cached in a static
 * map under the class where they were found. Failed lookups are not cached and are retried on each
 * call. Subclasses also get helpers for copying arrays into a new element type and for reaching
 * the current unit of work.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class Factory {
    /**
     * Holds only successful lookups. It is read and written only from findFactory, which is
     * reached only through the synchronized getFactory(Class), so that lock guards it.
     */
    private static Map<Class<?>, Factory> class2factory = new HashMap<Class<?>, Factory>();
    
    public static Factory getFactory(Object object) {
        Class<?> clazz = object.getClass();
        return getFactory(clazz);
    }
    
    public static synchronized Factory getFactory(Class<?> clazz) {
        Factory result = null;
        
        Class<?> currentClass = clazz;
        result = findFactory(currentClass);
        
        // The walk stops at Object and returns null if no level has a factory. Example: for C
        // extends B where only BFactory exists, it tries C, then B, and returns B's factory, which
        // is cached under B.
        while (result == null && currentClass != Object.class) {
            currentClass = currentClass.getSuperclass();
            result = findFactory(currentClass);
        }
        
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private static Factory findFactory(Class<?> clazz) {
        Factory result = class2factory.get(clazz);
        
        if (result == null) {
            // Every reflective failure below is swallowed and null is returned, so the caller
            // moves on to the superclass.
            try {
                String className = clazz.getName() + "Factory";
                // Loads through the target class's own class loader. Passing true for initialize
                // runs the factory's static initialisers before getInstance is invoked.
                Class<? extends Factory> factoryClass = (Class<? extends Factory>) Class.forName(className, true, clazz.getClassLoader());
                Method method = factoryClass.getDeclaredMethod("getInstance");
                // Invoked with a null receiver, so getInstance must be static. getDeclaredMethod
                // finds only a method declared on the factory class itself, not one it inherits.
                result = (Factory) method.invoke(null);
                class2factory.put(clazz, result);
            }
            catch (ClassNotFoundException e) {
                // ignore, no factory for this Persistent type
            }
            catch (NoSuchMethodException e) {
                // factory class lacks getInstance() method
            }
            catch (IllegalArgumentException e) {
            }
            catch (SecurityException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
        
        return result;
    }
    
    @SuppressWarnings("unchecked")
    protected <T, U> T[] cloneArrayAs(U[] original, Class<? extends T[]> newType) {
        return ObjectUtil.copyOf(original, original.length, newType);
    }
    
    protected UnitOfWork getCurrentUow() {
        return UnitOfWork.getCurrent();
    }

}

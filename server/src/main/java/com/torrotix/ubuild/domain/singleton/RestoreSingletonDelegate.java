package com.torrotix.ubuild.domain.singleton;

import com.torrotix.ubuild.persistence.Delegate;

/**
 * Restores the singleton object for a concrete class implementation.
 */
public class RestoreSingletonDelegate extends Delegate {

    /*
     * Class Data
     */
    private static final long serialVersionUID = -2289708937708659684L;

    /*
     * Instance Data
     */
    private Class clazz = null;

    /**
     * @param clazz the class to restore
     */
    public RestoreSingletonDelegate(Class clazz) {
        this.clazz = clazz;
    }


    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return clazz;
    }


    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        // Must match SingletonDaoSql.restoreSingleton(Class). The method name, parameter types and
        // arguments are kept in step with each other.
        return "restoreSingleton";
    }


    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // There is one Class parameter, and getArguments supplies clazz for it.
        return new Class[] {Class.class};
    }


    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] {clazz};
    }
}

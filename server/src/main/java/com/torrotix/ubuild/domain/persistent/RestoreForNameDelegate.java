/*
 * Describes a call to a method named restoreForName on a class chosen at construction, taking one
 * String, with the stored name as its only argument. The getters return parallel values:
 * getParameterTypes gives the signature and getArguments the matching values, in the same order
 * and with the same length. Both fields are fixed once the constructor runs, and no setter changes
 * them.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.ubuild.persistence.Delegate;

public class RestoreForNameDelegate extends Delegate {
    private static final long serialVersionUID = 5290898985354720287L;
    
    //**********************************************************************************************
    // PROPERTIES
    //**********************************************************************************************
    
    private Class targetClass = null;
    /**
     * The single argument passed to restoreForName; a null name is stored and handed on as is.
     */
    private String name = null;
    
    
    
    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    
    /**
     * Constructor
     */
    public RestoreForNameDelegate(Class targetClass, String name) {
        // The base constructor runs before the fields are set, so it cannot see targetClass or
        // name.
        super();
        this.targetClass = targetClass;
        this.name = name;
    }

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************
    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getTargetClass()
     */
    public Class getTargetClass() {
        return targetClass;
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        // This string has to match the name of a method on targetClass whose parameters agree with
        // getParameterTypes.
        return "restoreForName";
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // A new one-element array on each call, so a caller that changes it does not affect later
        // calls; it lines up with getArguments.
        return new Class[] {String.class};
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        // Wraps name in a new array at index 0 to match the String.class entry from
        // getParameterTypes.
        return new Object[] {name};
    }


}

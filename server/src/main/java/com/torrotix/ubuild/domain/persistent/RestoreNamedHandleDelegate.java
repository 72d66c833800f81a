/*
 * Describes a call to a method named restoreNamedHandle on a class chosen at construction, taking
 * one Long, with the stored id as its only argument. It also overrides handleResult so that
 * whatever the call returns comes back unchanged. Both fields are fixed once the constructor runs,
 * and getParameterTypes and getArguments stay parallel in order and length.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class RestoreNamedHandleDelegate extends Delegate {
    private static final long serialVersionUID = 3547252850290898987L;

    //**********************************************************************************************
    // PROPERTIES
    //**********************************************************************************************

    private Class targetClass = null;
    /**
     * The single argument passed to restoreNamedHandle; it is a boxed Long, so it may be null, and
     * null is handed on as is.
     */
    private Long id = null;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    /**
     * Constructor
     */
    public RestoreNamedHandleDelegate(Class targetClass, Long id) {
        // The base constructor runs before targetClass and id are assigned.
        super();
        this.targetClass = targetClass;
        this.id = id;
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
        // This string must name a method on targetClass that accepts one Long, matching
        // getParameterTypes.
        return "restoreNamedHandle";
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // One entry, Long.class, paired by position with the id returned from getArguments.
        return new Class[] {Long.class};
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        // A new array on each call, holding only id, at the same index as Long.class in
        // getParameterTypes.
        return new Object[] {id};
    }

    /**
     * @see com.torrotix.ubuild.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.ubuild.persistence.UnitOfWork)
     */
    public Object handleResult(Object result, UnitOfWork uow) {
        // Returns the call's result untouched and does not use the unit of work.
        return result;
    }
}

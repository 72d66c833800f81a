package com.torrotix.devilfish.services.method;

import java.io.Serializable;

/**
 * This interface is for classes that know how to return a target for
 * a method call.  Clients of this interface can use the selected
 * target any way they like, but generally it will be used as the
 * caller of the method it wants to invoke.
 */
public interface TargetObjectSelector
extends Serializable {

    /**
     * An unique object. Used to signify that a
     * <code>MethodCall</code> should be ignored rather than invoked.
     */
    public final static Object IGNORE_CALL = new Object();

    /**
     * Return the target object for a method call.
     *
     * @return the object that the client of this interface
     * implementation should use as the caller of a method.
     */
    public Object getTargetObject();
}

/*
 * Base for criteria that read a named property through its public no-argument getter by
 * reflection, trying the get form first and the is form second.
 */
package com.torrotix.ubuild.services.event.criteria;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class FieldCriteria extends Criteria {
    
    protected Object getFieldValue(String fieldName, Object inObj) 
    throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        Object result = null;

        // Only the first letter is capitalized, so "status" becomes getStatus; an empty name
        // throws here, outside the try.
        String properMethodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        Method method;

        try {
            method = inObj.getClass().getMethod(properMethodName);
            result = method.invoke(inObj);
        }
        catch (Exception e) {
            // try "is" prefix
            properMethodName = "is" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            // Any failure above, even one thrown inside an existing getter, falls back to this
            // lookup; failures here reach the caller.
            method = inObj.getClass().getMethod(properMethodName);
            result = method.invoke(inObj);
        }

        return result;
    }

}

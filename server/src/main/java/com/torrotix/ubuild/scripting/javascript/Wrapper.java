package com.torrotix.ubuild.scripting.javascript;

import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * Rhino wrapper for Java objects that falls back to Map entries when a name is not a Java member,
 * so scripts can read map keys as properties.
 */
final class Wrapper
    extends NativeJavaObject
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(Wrapper.class);
    
    
    
    ////////////////////////////
    // Member Variables

    private final Object javaObject;
    
    
    
    ////////////////////////////
    // Constructors

    /**
     * Constructor
     * 
     * @param scope Scriptable specifying desired scope
     * @param javaObject Java object to be accessed as Wrapper
     * @param staticType Type of Java object. This type will be used to
     * 			select the appropriate interface requested, especially
     * 			in case of overloading.
     */
    public Wrapper(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, (Class)staticType);
        this.javaObject = javaObject;
    }
    
    
    
    ////////////////////////////
    // Public Methods

    /**
     * Get property.
     * Override the behavior so that getClass can be overridden as a map property.
     */
    @Override
	public Object get(String name, Scriptable start) {
        // "getClass" skips the normal lookup and starts as NOT_FOUND, so on a Map it resolves to
        // the entry keyed "getClass"; on other objects it stays NOT_FOUND.
        Object result = NOT_FOUND;

        // normal access behavior
        if ( !("getClass").equals(name) ) {
            result = super.get(name, start);
        }
        
        // if the object was not found as a normal property and it is a map
        if (NOT_FOUND.equals(result) && (javaObject instanceof Map)) {
        	Map<?, ?> map = (Map<?, ?>)javaObject;
        	Object value = map.get(name);
        	// An absent key and a key mapped to null both leave NOT_FOUND, so the script sees the
        	// property as missing.
        	if (value != null) {
        		result = value;
        	}
        }

        return result;
    }
}

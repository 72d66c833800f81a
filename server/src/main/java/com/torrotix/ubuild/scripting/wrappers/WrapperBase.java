/*
 * Common base for wrappers of persisted objects. It holds the object, exposes its name and id, and
 * turns either kind of property holder into a name-to-value map resolved through
 * ParameterResolver.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WrapperBase {
    /**
     * Subclasses keep their own typed reference; this field serves the shared getters.
     */
    protected final AbstractPersistent object;

    public WrapperBase(AbstractPersistent object) {
        this.object = object;
    }

    public String getName() {
        return object.getName();
    }

    public Long getId() {
        return object.getId();
    }
    
    /**
     * Reads each property's display value, iterating the list raw and casting each entry to
     * Property. A later property with a duplicate name overwrites an earlier one, and an empty
     * list gives an empty map.
     */
    protected Map<String,String> getProperties(PropertyHolder<?> propertyHolder) {
        Map<String,String> properties = new HashMap<String,String>();
        
        for (Iterator iterator = propertyHolder.getPropertyList().iterator(); iterator.hasNext();) {
            Property property = (Property) iterator.next();
            String propValue = property.getDisplayValue();
            String resolvedPropertyValue = ParameterResolver.resolve(propValue);
            properties.put(property.getName(), resolvedPropertyValue);
        }
        
        return properties;
    }
    
    /**
     * Gives the same result shape as getProperties, but keyed by property names and read through
     * getPropertyValue(name).getDisplayedValue.
     */
    protected Map<String,String> getPropertyValues(PropertyValueHolder<?> propertyValueHolder) {
        Map<String,String> properties = new HashMap<String,String>();
        
        for (String propName : propertyValueHolder.getPropertyNames()) {
            String propValue = propertyValueHolder.getPropertyValue(propName).getDisplayedValue();
            String resolvedPropertyValue = ParameterResolver.resolve(propValue);
            properties.put(propName, resolvedPropertyValue);
        }
        
        return properties;
    }

}

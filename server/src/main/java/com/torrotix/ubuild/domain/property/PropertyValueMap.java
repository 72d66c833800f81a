/*
 * Stores property values in a HashMap keyed by name and implements the holder contract, with has
 * and get as short aliases. Setting a name replaces any existing value, and the string setter
 * wraps the text in a non-encrypted PropertyValue.
 */
package com.torrotix.ubuild.domain.property;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a basic map of properties.
 */
public class PropertyValueMap implements PropertyValueHolder<PropertyValue> {
    private final Map<String, PropertyValue> map = new HashMap<String, PropertyValue>();
    
    /**
     * @return a sorted array of property names
     */
    @Override
    public String[] getPropertyNames() {
        Set<String> keySet = map.keySet();
        
        // Names are copied into a new array and sorted, so callers get a stable order and changing
        // the array does not affect the map.
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        
        return result;
    }
    
    public boolean has(String name) {
        return hasPropertyValue(name);
    }
    
    @Override
    public boolean hasPropertyValue(String name) {
        return map.containsKey(name);
    }
    
    public PropertyValue get(String name) {
        return getPropertyValue(name);
    }
    
    @Override
    public PropertyValue getPropertyValue(String name) {
        return map.get(name);
    }
    
    @Override
    public void setPropertyValue(String name, String value, boolean secure) {
        // The text is taken as unencrypted, and a null text becomes "" in the PropertyValue
        // constructor.
        setPropertyValue(name, new PropertyValue(value, secure));
    }
    
    @Override
    public void removePropertyValue(String name) {
        map.remove(name);
    }

    @Override
    public void setPropertyValue(String name, PropertyValue value) {
        // HashMap accepts a null value, after which getPropertyValue returns null while
        // hasPropertyValue still returns true.
        map.put(name, value);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}

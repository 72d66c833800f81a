package com.torrotix.ubuild.domain.property;

/**
 * Contract for a named collection of property values of type T: list names, test, look up, set
 * from text plus a secure flag or from a ready value, and remove.
 */
public interface PropertyValueHolder<T extends PropertyValue> {
    public String[] getPropertyNames();
    
    public boolean hasPropertyValue(String name);
    
    public T getPropertyValue(String name);
    
    public void setPropertyValue(String name, String value, boolean secure);
    
    public void setPropertyValue(String name, T value);
    
    public void removePropertyValue(String name);
}

/*
 * Declares get, set and multi-value lookups of string property values by property name.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

public interface IPropertyLookup {
    
    String getValueFor(String propName);
    String getValueOrEmptyFor(String propName);
    void setValueFor(String propName, String value);
    String[] getValuesFor(String multiSelPropName);
    boolean containsValueFor(String multiSelPropName, String multiSelValue);
}

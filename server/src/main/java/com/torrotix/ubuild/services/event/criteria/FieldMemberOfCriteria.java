/*
 * Matches when a named property's value is contained in a given collection, with membership
 * decided by that collection's contains.
 */
package com.torrotix.ubuild.services.event.criteria;

import java.util.Collection;

public class FieldMemberOfCriteria extends FieldCriteria {
    final String fieldName;
    final Collection collection;
    
    public FieldMemberOfCriteria(String fieldName, Collection set) {
        this.fieldName = fieldName;
        this.collection = set;
    }

    @Override
    public boolean matches(Object object) {
        boolean result = false;
        
        // A null object, name or collection, or a missing getter, all throw into the catch and
        // give false.
        try {
            Object actualValue = getFieldValue(fieldName, object);
            result = collection.contains(actualValue);
        }
        catch (Exception e) {
            // must be null, or no method, etc.
            result = false;
        }
        
        return result;
    }

}

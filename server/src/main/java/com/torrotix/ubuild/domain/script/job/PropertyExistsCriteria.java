package com.torrotix.ubuild.domain.script.job;

import com.torrotix.logic.Criteria;
import com.torrotix.ubuild.runtime.scripting.helpers.PropertyLookup;

/**
 * Evaluates to true if the specified property exists.
 */
class PropertyExistsCriteria extends Criteria {
    
    /**
     * Name of the property to lookup
     */
    private final String name;

//----------------------------------------------------------------------------------------------
    /**
     * Constructs a new criteria with the specified property name.
     * 
     * @param name the name of the property to lookup
     */
    PropertyExistsCriteria(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Property name can not be null");
        }
        this.name = name;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public boolean matches(Object object) {
        // The property is read at match time. Any non-null value, including an empty string,
        // counts as existing.
        String value = PropertyLookup.getValue(name);
        // will be true if it was found, false otherwise
        boolean matches = (value != null);

        // add result message
        if (matches) {
            setResultMessage("'"+this.name+"' property exists.\n");
        }
        else {
            setResultMessage("'"+this.name+"' property does not exist.\n");
        }

        return matches;
    }
    
}

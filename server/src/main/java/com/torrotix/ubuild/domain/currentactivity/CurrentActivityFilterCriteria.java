/*
 * Holds one condition of a current-activity filter: a fixed CurrentActivityFilterBy kind and the
 * user's text value, kept as a dependent of the filter that owns it. Only the value can change
 * afterwards, and a real change marks the criteria dirty so the persistence layer writes it again.
 */
package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

public class CurrentActivityFilterCriteria extends AbstractPersistentDependent {
    // **********************************************************************
    // Class Data
    // **********************************************************************
    
    private static final long serialVersionUID = 1L;
    
    
    // **********************************************************************
    // Instance data
    // **********************************************************************
    
    protected CurrentActivityFilterBy filterBy;
    protected String filterValue;
    
    
    // **********************************************************************
    // Constructors
    // **********************************************************************

    public CurrentActivityFilterCriteria(CurrentActivityFilterBy filterBy, String filterValue) {
        // filterBy is not checked for null, yet the query builder switches on it and
        // storeFilterCriteria calls toString on it, so a null kind fails at those points.
        this.filterBy = filterBy;
        this.filterValue = filterValue;
    }
    
    
    // **********************************************************************
    // Public methods
    // **********************************************************************

    /**
     * Returns the filterBy.
     * @return filterBy
     */
    public CurrentActivityFilterBy getFilterBy() {
        return filterBy;
    }

    /**
     * Returns the filterValue.
     * @return filterValue
     */
    public String getFilterValue() {
        return filterValue;
    }
    
    /**
     * Sets the filterValue.
     * @param filterValue the value to use.
     */
    public void setFilterValue(String filterValue) {
        // Setting the same value again leaves the object clean.
        if (!ObjectUtil.isEqual(this.filterValue, filterValue)) {
            this.filterValue = filterValue;
            setDirty();
        }
    }
}

/*
 * Holds the criteria for a paged CodestationProject query: an optional name pattern, unset by
 * default, and property filters that map names to values, alongside the page number and rows per
 * page passed to AbstractQueryFilter.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.ubuild.persistence.AbstractQueryFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CodestationProjectQueryFilter extends AbstractQueryFilter {
    
    private static final long serialVersionUID = 1L;

    private String namePattern;
    
    private Map<String, String> properties = new HashMap<String, String>();
    
    public CodestationProjectQueryFilter() {
        super(0, Integer.MAX_VALUE);
    }

    public CodestationProjectQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
        this.namePattern = null;
    }
    
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    public String getNamePattern() {
        return namePattern;
    }
    
    /**
     * Filters are keyed by property name, so adding a second value for the same name replaces the
     * first.
     */
    public void addPropertyFilter(String propertyName, String propertyValue) {
        properties.put(propertyName, propertyValue);
    }
    
    public void removePropertyFilter(String propertyName) {
        properties.remove(propertyName);
    }
    
    public void clearPropertyFilters() {
        properties.clear();
    }
    
    public Map<String, String> getPropertyFilters() {
        // Callers get a read-only view backed by the live map, so later add, remove or clear calls
        // show through it.
        return Collections.unmodifiableMap(properties);
    }
}

package com.torrotix.ubuild.domain.project;

import com.torrotix.ubuild.domain.query.QueryFilter;

/**
 * Paged project query adding an active/inactive restriction; distinct selection is needed because
 * the tag join yields one row per tag.
 */
public class ProjectQueryFilter extends QueryFilter {
    
    /**
     * Filter values for active filter.
     */
    public enum ActiveFilter {
        ONLY_ACTIVE, ONLY_INACTIVE, ALL
    }
    
    /**
     * Defaults to ALL, which adds no INACTIVE condition to the generated query.
     */
    private ActiveFilter activeFilter = ActiveFilter.ALL;

    public ProjectQueryFilter() {
        super(0, -1);
    }
    
    public ProjectQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
    
    /**
     * Set the filter for active/inactive/all. Default is ALL.
     * @param activeFilter
     */
    public void setActiveFilter(ActiveFilter activeFilter) {
        this.activeFilter = activeFilter;
    }
    
    /**
     * Returns a value indicating what the active filter is currently set to.
     * @return ActiveFilter
     */
    public ActiveFilter getActiveFilter() {
        return activeFilter;
    }


    @Override
    public boolean isSelectDistinct() {
        return true;
    }
}

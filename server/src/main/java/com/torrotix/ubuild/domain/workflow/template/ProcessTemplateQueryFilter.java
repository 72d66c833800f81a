package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.query.QueryFilter;

/**
 * A filter for use in processTemplate queries.  Contains additional fields for removing inactive templates
 */
public class ProcessTemplateQueryFilter extends QueryFilter {

    private static final long serialVersionUID = 1L;

    /**
     * ONLY_ACTIVE becomes INACTIVE=0 and ONLY_INACTIVE becomes INACTIVE=1 in the generated query.
     */
    public enum ActiveFilter {
        /** 
         * Only show active 
         */
        ONLY_ACTIVE,
        /** 
         * Only show inactive 
         */
        ONLY_INACTIVE,
        /** 
         * Show both 
         */
        ALL};
    
    /**
     * Types of processes to search by
     *
     */
    public enum TypeFilter {
        /**
         * Filter only builds
         */
        BUILD,
        
        /**
         * Filter only secondary processes
         */
        SECONDARY,
        
        /**
         * Filter either builds or secondary processes
         */
        ANY };

    /**
     * The defaults ALL and ANY add no extra WHERE terms to the generated query.
     */
    private ActiveFilter activeFilter = ActiveFilter.ALL;
    private TypeFilter typeFilter = TypeFilter.ANY;
   
    /**
     * Create a query filter for process Template Queries that uses the default settings 
     * 
     */
    public ProcessTemplateQueryFilter() {
        super(0, -1);
    }

    /**
     * Create a query filter for Process Template Queries that uses the 
     * specified Page Number and Rows per Page give in the arguments.
     * 
     */
    public ProcessTemplateQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }

    /**
     * Set the active filter
     */
    public void setActiveFilter(ActiveFilter activeFilter) {
        // A null value is not ALL and not ONLY_ACTIVE, so the generator treats it like
        // ONLY_INACTIVE.
        this.activeFilter = activeFilter;
    }
    
    /**
     * @return The current active filter
     */
    public ProcessTemplateQueryFilter.ActiveFilter getActiveFilter() {
        return activeFilter;
    }
    
    /**
     * @return The current type filter
     * @see TypeFilter
     */
    public TypeFilter getTypeFilter() {
        return typeFilter;
    }
    
    /**
     * @param typeFilter The type filter to set
     * @see TypeFilter
     */
    public void setTypeFilter(TypeFilter typeFilter) {
        // A null value is not ANY and not BUILD, so the generator treats it like SECONDARY,
        // IS_ORIGINATING=0.
        this.typeFilter = typeFilter;
    }
}

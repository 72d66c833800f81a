package com.torrotix.ubuild.domain.workflow;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.query.QueryFilter;

/**
 * Filter for listing processes. By default it matches active and inactive processes of any type in
 * any project.
 */
public class ProcessQueryFilter extends QueryFilter {

    /**
     * serial version
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only ONLY_ACTIVE and ONLY_INACTIVE add a condition to the query. ALL leaves the INACTIVE
     * column unfiltered.
     */
    public enum ActiveFilter {
        /** only display active processes */
        ONLY_ACTIVE,
        /** only display inactive processes */
        ONLY_INACTIVE,
        /** show all processes */
        ALL
    }

    /**
     * BUILD matches processes that have a build profile and SECONDARY those without one. ANY adds
     * no condition.
     */
    public enum TypeFilter {
        /** only display build processes */
        BUILD,
        /** only display secondary processes*/
        SECONDARY,
        /** display all process types */
        ANY
    }

    private ActiveFilter activeFilter = ActiveFilter.ALL;
    private TypeFilter typeFilter = TypeFilter.ANY;
    private Handle projectHandle = null;

    /**
     * Constructor to instantiate a page 0 rows per page of -1 query filter instance.
     */
    public ProcessQueryFilter() {
        super(0, -1);
    }

    public ProcessQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }

    public void setActiveFilter(ActiveFilter activeFilter) {
        this.activeFilter = activeFilter;
    }

    public ActiveFilter getActiveFilter() {
        return activeFilter;
    }

    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    public void setTypeFilter(TypeFilter typeFilter) {
        this.typeFilter = typeFilter;
    }

    public Handle getProjectHandle() {
        return projectHandle;
    }

    public void setProject(Project project) {
        Handle projectHandle = Handle.valueOf(project);
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            this.projectHandle = projectHandle;
        }
    }
}

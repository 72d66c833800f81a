package com.torrotix.ubuild.scripting.jobs;

/**
 * ALL_PARENTS and ALL_ANCESTORS walk the workflow graph by job config; the other scopes filter the
 * case's traces directly, and ALL_COMPLETED and ALL_IN_ITERATION keep only traces that are done.
 */
public enum WorkflowJobScopeEnum { 
    /**
     * All parent workflow definition job configs need to meet the check. 
     */
    ALL_PARENTS,
    
    /**
     * All workflow definition job config ancestors need to meet the check.
     */
    ALL_ANCESTORS, 
    
    /**
     * Only the completed jobs need to meet the check.
     */
    ALL_COMPLETED,
    
    
    /**
     * All the jobs other than the current one need to meet the check.
     */
    ALL,


    /**
     * All completed jobs that are from the same workflow definition job config 
     * (i.e. that have been iterated) need to satisfy the requirements.
     */
    ALL_IN_ITERATION;
}

package com.torrotix.ubuild.scripting.jobs;

/**
 * Also fixes the result when no trace is in scope: ALL yields true, ANY yields false.
 */
public enum MatchRequirementTypeEnum { 
    
    
    /**
     * All the requirements should be met.
     */
    ALL,

    
    
    /**
     * Any of the requirements should be met.
     */
    ANY;
}

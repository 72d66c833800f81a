package com.torrotix.ubuild.domain.buildlife;

/**
 * Enum representing how a version passed or failed a 
 * step or workflow.
 */
public enum BuildLifeProcessStatus {
    
    Any, 
    
    Success, 
    
    Failure
}

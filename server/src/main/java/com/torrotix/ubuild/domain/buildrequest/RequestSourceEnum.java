package com.torrotix.ubuild.domain.buildrequest;

/**
 * Enumeration of types of build request sources.
 * 
 */
public enum RequestSourceEnum {
    /**
     * These constants have no display name or color; the constant names themselves are the values.
     */
    Dependency, 
    Event, 
    Manual, 
    Repository, 
    Preflight, 
    Scheduled,
    Task
}

/*
 * Each constant names a resource type that getResourceType looks up in the resource type factory
 * on every call, and getId goes through that same lookup, so a null lookup result makes getId
 * throw NullPointerException.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;

/**
 * Binds the values of the built-in resource types to resource types 
 * defined in the database.
 */
public enum UBuildResourceType 
    implements Comparable<UBuildResourceType> {
    TYPE_AGENT_POOL         ("Agent Pool"),
    TYPE_AGENT_RELAY        ("Agent Relay"),
    TYPE_CODESTATION        ("CodeStation"),
    TYPE_DIST_SERVER        ("Distributed Server"),
    TYPE_JOB                ("Job"),
    TYPE_PROJECT            ("Project"),
    TYPE_WORKFLOW           ("Project Process"),
    /**
     * The three template constants all carry "Template", so they resolve to one and the same
     * stored resource type and id.
     */
    TYPE_PROCESS_TEMPLATE   ("Template"),
    TYPE_PROJECT_TEMPLATE   ("Template"),
    TYPE_SOURCE_TEMPLATE    ("Template"),
    TYPE_REPORT             ("Report"),
    TYPE_REPOSITORY         ("Repository"),
    TYPE_REQUEST_PLAN       ("Request Plan"),
    TYPE_SECURITY           ("Security")
    ;
    

    /**
     * Serialization stuff
     */
    private static final long serialVersionUID = 1L;

    private final String name;

    

    private UBuildResourceType(String argName) {
        this.name = argName;
    }
    
    public String getName() {
        return name;
    }
    
    public SecurityResourceType getResourceType() {
        return SecurityConfiguration.getResourceTypeFactory().
            getResourceTypeByName(getName());
    }
    
    public String getId() {
        return getResourceType().getId();
    }
}

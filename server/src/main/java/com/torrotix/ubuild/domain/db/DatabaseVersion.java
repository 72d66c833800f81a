package com.torrotix.ubuild.domain.db;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;

import java.io.Serializable;

/**
 * A POJO representing a database version record
 */
public class DatabaseVersion extends AbstractPersistent implements Serializable {
    
    private static final long serialVersionUID = 1L;

    // The database version number of the record
    private String version;
    
    
    /**
     * Creates a new Database Version object
     */
    public DatabaseVersion(String version) {
        // There is no setter, so the version is fixed at construction. It holds the VER value
        // exactly as read.
        this.version = version; 
    }
    
    
    public String getVersion() {
        return version;
    }
}

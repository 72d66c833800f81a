package com.torrotix.ubuild.services.cleanup;

import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.spring.SpringSupport;

import org.apache.log4j.Logger;

/**
 * The cleanup service responsible for performing the cleanup tasks.
 */
public abstract class CleanupService {
    // protected static final fields
    //-------------------------------------------------------------------------

    protected static final Logger log = Logger.getLogger(CleanupService.class);
    
    //*********************************************************************************************
    //* SINGLETON
    //*********************************************************************************************
    protected static CleanupService instance = null;
    
    /**
     * Lazily fetches the implementation from the Spring bean "cleanup-service"; synchronized so
     * concurrent first callers share one instance.
     */
    public static synchronized CleanupService getInstance() {
        if (instance == null) {
            instance = (CleanupService) SpringSupport.getInstance().getBean("cleanup-service");
        }
        return instance;
    }

    // public methods
    //-------------------------------------------------------------------------
    
    /**
     * Executes the build manager cleanup process.
     * @param requester
     * @return true if the cleanup was started, false otherwise.
     */
    public abstract boolean runCleanup(Persistent requester);
}

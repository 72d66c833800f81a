/*
 * Eager singleton with a private constructor; handleSystemException only logs the throwable at
 * error level.
 */
package com.torrotix.ubuild.services.exception;

import org.apache.log4j.Logger;

/**
 * Take care of caught exceptions
 */
public class ExceptionService {
    private static final Logger log = Logger.getLogger(ExceptionService.class.getName());
    private static ExceptionService instance = new ExceptionService();
    
    public static ExceptionService getInstance() {
        return instance;
    }
    
    private ExceptionService() {
        
    }
    
    /**
     * Implement handling for system exceptions
     */
    public void handleSystemException(Throwable t) {
        // Passing the throwable as both message and cause logs its string form plus its stack
        // trace.
        log.error(t, t);
    }
}

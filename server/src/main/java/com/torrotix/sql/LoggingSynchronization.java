/*
 * Wraps a JTA Synchronization and logs its two completion callbacks at trace and debug level
 * around the call to the wrapped one; LoggingTransaction installs it around each synchronization
 * registered through it.
 */
package com.torrotix.sql;

import javax.transaction.Synchronization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingSynchronization implements Synchronization {
    
    /**
     * Logs under the XADataSourceAdapter category, so one log level controls this output along
     * with the adapter's.
     */
    private static final Logger log = LoggerFactory.getLogger(XADataSourceAdapter.class);
    private final Synchronization delegate;
    
    LoggingSynchronization(Synchronization delegate) {
        this.delegate = delegate;
    }

    public void afterCompletion(int status) {
        if (log.isTraceEnabled()) {
            log.trace("afterCompletion()");
        }
        
        delegate.afterCompletion(status);
        
        if (log.isDebugEnabled()) {
            log.debug("After JTA Transaction completion");
        }
    }
    public void beforeCompletion() {
        if (log.isTraceEnabled()) {
            log.trace("beforeCompletion()");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Before JTA Transaction completion");
        }
        
        delegate.beforeCompletion();
    }
}

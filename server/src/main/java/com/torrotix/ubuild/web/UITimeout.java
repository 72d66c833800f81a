package com.torrotix.ubuild.web;

/**
 * This class encapsulates methods for keeping track of the web/ui time out
 * limits.
 */
public class UITimeout {
    
    /**
     * Get the default UI time out from System properties, if not set,
     * return the default timeout.
     * @return the time out limit in milliseconds.
     */
    public long getTimeout() {
        // Reads the system property on each call, so setTimeout affects every instance in the JVM.
        // An unparsable value falls back to the default.
        return Long.getLong(this.getPropertyName(), this.getDefaultTimeout());
    }
    
    
    /**
     * Set the default UI time out to the system properties.
     * @param timeout -- A non-negative number of milliseconds
     * @throws IllegalArgumentException If the specified time out is negative.
     */
    public void setTimeout(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout");
        }
        // Zero is accepted.
        System.setProperty(this.getPropertyName(), String.valueOf(timeout));
    }
    
    public String getPropertyName() {
        return "com.torrotix.ubuild.web.ui.slowOperationTimeout";
    }
    
    public long getDefaultTimeout() {
        // 60 * 1000 = 60000 ms, one minute.
        return 60L * 1000L;
    }
}

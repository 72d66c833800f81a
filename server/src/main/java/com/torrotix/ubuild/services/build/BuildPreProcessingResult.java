/*
 * Mutable holder that pre-processing fills and passes to a BuildPreProcessCallback. It holds a
 * quiet-period date, whether a source change was found, an accumulated log and any exception.
 */
package com.torrotix.ubuild.services.build;

import java.util.Date;

public class BuildPreProcessingResult {
    
    private Date quietPeriodDate;
    private boolean sourceChangeFound;
    private StringBuilder sb = new StringBuilder();
    private Exception exception;
    
    public Date getQuietPeriodDate() {
        return quietPeriodDate;
    }
    
    public void setQuietPeriodDate(Date quietPeriodDate) {
        this.quietPeriodDate = quietPeriodDate;
    }
    
    public boolean isSourceChangeFound() {
        return sourceChangeFound;
    }
    
    public void setSourceChangeFound(boolean sourceChangeFound) {
        this.sourceChangeFound = sourceChangeFound;
    }
    
    public String getLogMessage() {
        return sb.toString();
    }
    
    /**
     * Appends a newline after each message, so getLogMessage returns all messages in call order,
     * one per line.
     */
    public void logMessage(String message) {
        sb.append(message).append("\n");
    }
    
    public void setException(Exception exception) {
        this.exception = exception;
    }
    
    public Exception getException() {
        return exception;
    }
}

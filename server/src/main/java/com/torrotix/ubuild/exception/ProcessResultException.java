/*
 * Collects ProcessResult entries during an operation and is itself thrown to hand them back to the
 * caller. Each add re-sorts the whole list, so getProcessResults always returns results in
 * ProcessResult order, as a read-only view.
 */
package com.torrotix.ubuild.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessResultException extends Exception {
    
    private static final long serialVersionUID = 1L;
    private List<ProcessResult> processResultList;

    public ProcessResultException() {
        super();
        this.processResultList = new ArrayList<ProcessResult>();
    }
    
    public void addProcessResult(ProcessResult processResult) {
        processResultList.add(processResult);
        // Each call runs a full sort. Duplicates are kept, because a list rather than a set holds
        // them.
        Collections.sort(processResultList);
    }

    public void addProcessResult(String description, Severity severity) {
        addProcessResult(new ProcessResult(description, severity));
    }

    public void addProcessResult(String description, Severity severity, Exception e) {
        addProcessResult(new ProcessResult(description, severity, e));
    }
    
    public List<ProcessResult> getProcessResults() {
        return Collections.unmodifiableList(processResultList);
    }

    public boolean hasResults() {
        return !processResultList.isEmpty();
    }

    /**
     * Returns true as soon as one result has ERROR severity. An empty list gives false.
     */
    public boolean hasError() {
        boolean hasError = false;
        
        for (int i = 0; i < processResultList.size(); i++) {
            ProcessResult processResult = processResultList.get(i);
            
            if (processResult.getSeverity().isError()) {
                hasError = true;
                break;
            }
        }
        
        return hasError;
    }
    
    /**
     * Throws this same instance, carrying every result added so far.
     */
    public void throwMe() throws ProcessResultException {
        throw this;
    }
}

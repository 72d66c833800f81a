/*
 * Holds one outcome of a process: a description, a severity and an optional exception. Results are
 * ordered by severity, then by description, and within each key null sorts before non-null.
 * ProcessResultException uses this order to keep its list sorted. Equality and the hash code use
 * only severity and description, so two results that differ only in their exception are equal.
 */
package com.torrotix.ubuild.exception;

public class ProcessResult
implements Comparable<ProcessResult> {

    private String description;
    private Severity severity;
    /**
     * Optional cause, null when the two-argument constructor is used. compareTo, equals and
     * hashCode all ignore it.
     */
    private Exception e;
    
    public ProcessResult(String description, Severity severity) {
        this(description, severity, null);
    }

    public ProcessResult(String description, Severity severity, Exception e) {
        this.description = description;
        this.severity = severity;
        this.e = e;
    }

    public String getDescription() {
        return description;
    }
    
    public Severity getSeverity() {
        return severity;
    }
    
    public Exception getException() {
        return e;
    }

    /**
     * Example: comparing a WARN result with an ERROR one compares level 2 with level 1 and returns
     * a positive value, so ERROR results sort first. When severities are equal, the descriptions
     * are compared in natural string order.
     */
    public int compareTo(ProcessResult processResult) {
        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;
        
        if (this == processResult) return EQUAL;
        
        // nulls first (severity)
        if ((this.severity != null) && (processResult.severity != null)) {
            int result = 0;
            if ((result = this.severity.compareTo(processResult.severity)) != 0)
                return result;
        }
        else if (this.severity != null && processResult.severity == null) {
            return AFTER;
        }
        else if (this.severity == null && processResult.severity != null) {
            return BEFORE;
        }
        
        // nulls first (description)
        if ((this.description != null) && (processResult.description != null)) {
            int result = 0;
            if ((result = description.compareTo(processResult.description)) != 0)
                return result;
        }
        else if (this.description != null && processResult.description == null) {
            return AFTER;
        }
        else if (this.description == null && processResult.description != null) {
            return BEFORE;
        }
        
        // Reached when each pair of keys is either equal or both null, which is exactly when
        // equals returns true, so the ordering is consistent with equals.
        return EQUAL;
    }
    
    @Override
    public int hashCode() {
        // Combines description and then severity with a multiplier of 97, with null contributing
        // 0. It agrees with equals because it reads the same two fields.
        int hash = 5;
        hash = 97 * hash + (this.description != null ? this.description.hashCode() : 0);
        hash = 97 * hash + (this.severity != null ? this.severity.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProcessResult)) {
            return false;
        }
        final ProcessResult other = (ProcessResult) obj;
        if (this.severity != null && other.severity != null) {
            if (!this.severity.equals(other.severity)) {
                return false;
            }
        }
        else if ((this.severity != null && other.severity == null) || (this.severity == null && other.severity != null)) {
            return false;
        }
        
        if (this.description != null && other.description != null) {
            if (!this.description.equals(other.description)) {
                return false;
            }
        }
        else if ((this.description != null && other.description == null) || (this.description == null && other.description != null)) {
            return false;
        }
        return true;
    }
}

/*
 * Holds one changed path within a change set as four plain strings, set once in the constructor
 * and read through getters. Equality and hashing use all four fields, with null treated as a
 * value, so a Change can serve as a key in hash-based sets and maps. toString shows every field
 * except the change set id.
 */
package com.torrotix.ubuild.reporting.sourcechange;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A source change object.
 *
 */
public class Change {
    private String changeType;
    private String changePath;
    private String revisionNumber;
    private String changeSetId;
    
    /**
     * Constructor.
     * 
     * @param type
     * @param path
     * @param revisionNumber
     * @param changeSetId
     */
    public Change(String type, String path, String revisionNumber, String changeSetId) {
        changeType = type;
        changePath = path;
        this.revisionNumber = revisionNumber;
        this.changeSetId = changeSetId;
    }
    
    /**
     * @return The change type like edited, added, removed.
     */
    public String getChangeType() {
        return changeType;
    }
    
    /**
     * @return The path of the object that has changed.
     */
    public String getChangePath() {
        return changePath;
    }
    
    /**
     * @return The change version.
     */
    public String getRevisionNumber() {
        return revisionNumber;
    }
    
    /**
     * @return The changeSetId that this change is associated with.
     */
    public String getChangeSetId() {
        return changeSetId;
    }
    
    @Override
    public int hashCode() {
        // Each field's hash is weighted 1, 3, 5 and 7 in turn, and a null field adds 0; the sum
        // wraps on int overflow. Since equals compares the same four fields, equal Changes always
        // hash alike.
        return (changeType == null ? 0 : changeType.hashCode()) +
               (changePath == null ? 0 : 3 * changePath.hashCode()) + 
               (revisionNumber == null ? 0 : 5 * revisionNumber.hashCode()) +
               (changeSetId == null ? 0 : 7 * changeSetId.hashCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }

        if (obj instanceof Change) {
            Change change = (Change) obj;
            // ObjectUtils.equals counts two nulls as equal, so two Changes whose revision numbers
            // are both null still match if the other fields agree.
            if (ObjectUtils.equals(change.getChangeType(), this.getChangeType()) &&
                ObjectUtils.equals(change.getChangePath(), this.getChangePath()) &&
                ObjectUtils.equals(change.getRevisionNumber(), this.getRevisionNumber()) &&
                ObjectUtils.equals(change.getChangeSetId(), this.getChangeSetId())) {
                
                result = true;
            }
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        return "Change[" + changeType + ", " + changePath + ", " + revisionNumber + "]";
    }
}

package com.torrotix.ubuild.reporting.sourcechange;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This class associates a ChangeSet with the buildLife it is associated with.
 *
 */
public class SourceChange {
    private String buildLifeId;
    private ChangeSet changeSet;
    
    /**
     * Constructor
     * 
     * @param buildLifeId
     * @param changeSet
     */
    public SourceChange(String buildLifeId, ChangeSet changeSet) {
        // Neither argument is checked, so both fields may be null.
        this.buildLifeId = buildLifeId;
        this.changeSet = changeSet;
    }
    
    /**
     * 
     * @return The id of the BuildLife associated with this SourceChange
     */
    public String getBuildLifeId() {
        return buildLifeId;
    }
    
    /**
     * 
     * @return The ChangeSet associated with this SourceChange
     */
    public ChangeSet getChangeSet() {
        return changeSet;
    }
    
    @Override
    public int hashCode() {
        // buildLifeId is weighted 1 and changeSet 3, and a null adds 0. The change set's part
        // comes from ChangeSet.hashCode, which uses its change set id.
        return (buildLifeId == null ? 0 : buildLifeId.hashCode()) +
               (changeSet == null ? 0 : 3 * changeSet.hashCode());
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
        if (obj instanceof SourceChange) {
            SourceChange sc = (SourceChange) obj;
            
            // Nulls are allowed. The change set is compared with ChangeSet.equals, which looks
            // only at changeSetId.
            if (ObjectUtils.equals(sc.getBuildLifeId(), this.getBuildLifeId())
                && ObjectUtils.equals(sc.getChangeSet(), this.getChangeSet())) {
                
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public String toString() {
        // Unlike equals and hashCode, this dereferences changeSet, so it needs a non-null
        // changeSet.
        return "SourceChange[BL:" + buildLifeId + ", CS:" 
            + changeSet.getChangeSetId() + "]";
    }
}

/*
 * Holds one name and value pair tied to a change set id, fixed at construction. Equality compares
 * all three strings through the null-safe helper, and hashing is built to agree with it.
 */
package com.torrotix.ubuild.reporting.sourcechange;

/**
 * Properties associated with ChangeSet objects.
 *
 */
public class ChangeSetProperty {
    private String propertyName;
    private String propertyValue;
    private String changeSetId;

    /**
     * Constructor.
     * 
     * @param name
     * @param value
     * @param changeSetId
     */
    public ChangeSetProperty(String name, String value, String changeSetId) {
        this.propertyName = name;
        this.propertyValue = value;
        this.changeSetId = changeSetId;
    }
    
    /**
     * 
     * @return the name of this property
     */
    public String getPropertyName() {
        return propertyName;
    }
    
    /**
     * 
     * @return the value for this property
     */
    public String getPropertyValue() {
        return propertyValue;
    }

    /**
     * 
     * @return The id of the changeset this property is associated with.
     */
    public String getChangeSetId() {
        return changeSetId;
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
        
        if (obj instanceof ChangeSetProperty) {
            ChangeSetProperty csProp = (ChangeSetProperty) obj;
            // All three fields must match. nullSafeEquals treats two nulls as equal, so a property
            // with no value equals another with no value when name and id agree.
            if ( nullSafeEquals(csProp.getPropertyName(), this.getPropertyName())
                    && nullSafeEquals(csProp.getPropertyValue(), this.getPropertyValue())
                    && nullSafeEquals(csProp.getChangeSetId(), this.getChangeSetId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    private static boolean nullSafeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
    
    @Override
    public int hashCode() {
        // The conditional covers the whole sum, so a null name makes the result 0 whatever the
        // value and id hold. Otherwise the name is weighted 1, the value 3 and the id 5, and each
        // null adds 0. Equal properties share their name, so they take the same branch and hash
        // alike.
        return this.propertyName == null ? 0 :
               this.propertyName.hashCode() + 
               (this.propertyValue == null ? 0 : 3 * this.propertyValue.hashCode()) +
               (this.changeSetId == null ? 0 : 5 * this.changeSetId.hashCode());
    }
    
    @Override
    public String toString() {
        return "ChangeSetProperty[" + this.propertyName + ": " + this.propertyValue + "]";
    }    
}

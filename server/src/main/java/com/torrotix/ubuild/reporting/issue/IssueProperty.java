/*
 * Holds one name/value pair attached to an issue, as built from an ISSUE_PROPERTY row by
 * IssueReportingFactory. Name, value and issue id together decide equality.
 */
package com.torrotix.ubuild.reporting.issue;

import org.apache.commons.lang3.ObjectUtils;

public class IssueProperty {
    private String propertyName;
    private String propertyValue;
    private String issueId;

    public IssueProperty(String name, String value, String issueId) {
        propertyName = name;
        propertyValue = value;
        this.issueId = issueId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getIssueId() {
        return issueId;
    }
    
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof IssueProperty) {
            IssueProperty prop = (IssueProperty) obj;
            // All three fields must match. Nulls are allowed.
            if (ObjectUtils.equals(prop.getPropertyName(), this.getPropertyName())
                    && ObjectUtils.equals(prop.getPropertyValue(), this.getPropertyValue())
                    && ObjectUtils.equals(prop.getIssueId(), this.getIssueId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * A null propertyName makes the hash 0 whatever the other fields hold. Otherwise the hash adds
     * the name hash, three times the value hash and five times the issue id hash, with null
     * counting as 0. For example, name "a" with null value and id gives 97.
     */
    public int hashCode() {
        return ( propertyName == null ? 0 : (propertyName.hashCode() + 
                ( 3 * ( propertyValue == null ? 0 : propertyValue.hashCode() ) ) + 
                ( 5 * ( issueId == null ? 0 : issueId.hashCode() ) )));
    }

    public String toString() {
        return "IssueProperty[" + propertyName + ": " + propertyValue + "]";
    }
}

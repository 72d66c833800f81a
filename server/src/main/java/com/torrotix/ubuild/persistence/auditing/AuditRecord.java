/*
 * Holds one audited change and converts it into the column values of the auditing fact table. The
 * constructor stamps the record with the current unit of work's security user and the current
 * time, so a record can only be built while a unit of work with a user is bound to the thread.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ureport.Values;

import java.util.Calendar;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AuditRecord {
    private final AuditAction action;
    private final AuditObjectType objectType;
    private final String objectId;
    private final String objectName;
    private final String description;
    private final String oldValue;
    private final String newValue;
    private final SecurityUser actionUser;
    private final Calendar actionTime;

    public AuditRecord(AuditAction action, AuditObjectType objectType, 
            String objectId, String objectName, String description,
            String oldValue, String newValue) {
        this.action = action;
        this.objectType = objectType;
        this.objectId = objectId;
        this.objectName = objectName;
        this.description = description;
        this.oldValue = oldValue;
        this.newValue = newValue;
        
        // Both getCurrent() and its user are dereferenced without checks, so a missing unit of
        // work or user throws NullPointerException.
        UBuildUser uBuildUser = UnitOfWork.getCurrent().getUser();
        
        this.actionUser = uBuildUser.getSecurityUser();
        this.actionTime = Calendar.getInstance();
    }
    
    public AuditAction getAction() {
        return action;
    }
    
    public AuditObjectType getObjectType() {
        return objectType;
    }
    
    public String getObjectId() {
        return objectId;
    }
    
    public String getObjectName() {
        return objectName;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getOldValue() {
        return oldValue;
    }
    
    public String getNewValue() {
        return newValue;
    }
    
    public SecurityUser getActionUser() {
        return actionUser;
    }
    
    public Calendar getActionTime() {
        return actionTime;
    }
    
    public boolean isSameRecord(AuditRecord record) {
        // Every field except the action time is compared, null-safely, so two records made at
        // different moments for the same change count as the same; the argument itself must be
        // non-null.
        return (ObjectUtils.equals(this.action, record.action) &&
                ObjectUtils.equals(this.objectType, record.objectType) &&
                ObjectUtils.equals(this.objectId, record.objectId) &&
                ObjectUtils.equals(this.objectName, record.objectName) &&
                ObjectUtils.equals(this.oldValue, record.oldValue) &&
                ObjectUtils.equals(this.newValue, record.newValue) &&
                ObjectUtils.equals(this.actionUser, record.actionUser) &&
                ObjectUtils.equals(this.description, record.description));
    }
    
    public Values toValues() {
        ReportingValuesHelper helper = new ReportingValuesHelper();
        
        Values values = new Values();
        // The enum name, such as "Create", is stored; AuditQueryResult matches it ignoring case.
        values.put(AuditConstants.ACTION_COLUMN, action.name());
        // Free text is cut to its first 4000 characters and the object name to 255, while a null
        // value stays null.
        values.put(AuditConstants.DESCRIPTION_COLUMN, StringUtils.left(description, 4000));
        values.put(AuditConstants.OLD_VALUE_COLUMN, StringUtils.left(oldValue, 4000));
        values.put(AuditConstants.NEW_VALUE_COLUMN, StringUtils.left(newValue, 4000));
        
        // Add objects to Values
        helper.addUserToValues(values, actionUser, "ACTION_USER");
        
        // make the handle indicate what the type is
        values.put("CONFIG_OBJECT.HANDLE", objectType.name() + "." + objectId);
        // Type and id are also stored separately alongside the combined handle; for example, type
        // Project with id 42 gives handle "Project.42".
        values.put(AuditConstants.OBJECT_TYPE_COLUMN, objectType.name());
        values.put(AuditConstants.OBJECT_ID_COLUMN, objectId);
        values.put(AuditConstants.OBJECT_NAME_COLUMN, StringUtils.left(objectName, 255));
        // The same timestamp supplies both the date and the time columns, under the ACTION_DATE
        // and ACTION_TIME prefixes.
        helper.addDateToValues(values, actionTime, "ACTION_DATE");
        helper.addTimeToValues(values, actionTime, "ACTION_TIME");
        return values;
    }
}

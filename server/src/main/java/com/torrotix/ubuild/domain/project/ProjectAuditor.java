/*
 * Turns edits of a Project into a list of AuditRecord entries by comparing the current object with
 * the ObjectFieldState captured before the edit. auditOnEdit checks the name, the description and
 * the active flag one by one. It then hands the inserted, updated and deleted entries of the
 * original property list to auditProperties, which maps each group to a create, edit or delete
 * action. Each record carries the project id and name, a translated message built from
 * pipe-separated parameters, and the old and new values as strings.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ProjectAuditor extends AbstractAuditor<Project> {

    private static final AuditObjectType type = AuditObjectType.Project;
    
    @Override
    public List<AuditRecord> auditOnEdit(Project persistent, ObjectFieldState originalState) {
        // Id, name and description name are computed once and reused for every record of this
        // edit.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // ObjectUtils.equals treats two nulls as equal, so an empty name left empty adds no
        // record; String.valueOf stores a null original as the text null.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                    String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                    String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.isActive, originalState.get("isActive"))) {
            // The message key follows the new state: turning the project on yields
            // ActivatedObject, turning it off DeactivatedObject; both values are stored as
            // strings.
            String messageKey = persistent.isActive() ? "ActivatedObject" : "DeactivatedObject";
            String message = TranslateMessage.translate(messageKey, descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
                    String.valueOf(originalState.get("isActive")), String.valueOf(persistent.isActive()));
            auditRecords.add(audit);
        }
        
        // The original state must hold the property list under propertyList; its three arrays
        // drive the calls below, so records come out in added, changed, deleted order.
        PersistentList<ProjectProperty> originalProps = 
            (PersistentList<ProjectProperty>) originalState.get("propertyList");
        
        auditProperties(auditRecords, persistent, originalProps.getInsertedArray(), "Added");
        auditProperties(auditRecords, persistent, originalProps.getUpdatedArray(), "Changed");
        auditProperties(auditRecords, persistent, originalProps.getDeletedArray(), "Deleted");
        
        return auditRecords;
    }
    
    private void auditProperties(List<AuditRecord> auditRecords, Project persistent, 
            ListEntry<ProjectProperty>[] entries, String action) {
        // Any action other than Changed or Deleted, including Added, falls through to Create with
        // the PropertyAddedOn message.
        AuditAction auditAction = AuditAction.Create;
        String messageKey = "PropertyAddedOn";
        if (action.equals("Changed")) {
            auditAction = AuditAction.Edit;
            messageKey = "PropertyEditedOn";
        } else if (action.equals("Deleted")) {
            auditAction = AuditAction.Delete;
            messageKey = "PropertyDeletedOn";
        }
        
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        for (ListEntry<ProjectProperty> entry : entries) {
            ProjectProperty property = entry.getTarget();
            ObjectFieldState originalState = property.getOriginalState();
            
            // A property without a captured original state is treated as having a null original
            // name and value.
            String originalName = (originalState != null) ? (String) originalState.get("name") : null;
            // A rename is reported only for the Changed group, as its own record written before
            // the value record.
            if (auditAction.equals(AuditAction.Edit)
                    && !ObjectUtils.equals(property.getName(), originalName)) {
                String fieldName = TranslateMessage.translate("NameLowercase");
                String auditParam = fieldName + "|" + property.getName() 
                        + "|" + descriptionName;
                        
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, 
                        originalName, property.getName());
                auditRecords.add(audit);
            }
            
            String originalValue = (originalState != null) ? (String) originalState.get("value") : null;

            // Deletes are always recorded; other actions only when the value moved. Example: an
            // added property with value 5 and no original state compares 5 with null, so one
            // Create record with old null and new 5 is written; an added property with a null
            // value writes nothing.
            if (auditAction.equals(AuditAction.Delete)
                    || !ObjectUtils.equals(property.getValue(), originalValue)) {
                // Secure properties are masked as **** in the new value and in any old value taken
                // from the property, so the record never holds their real value.
                String value = property.isSecure() ? "****" : property.getValue();
                String oldValue = null;
                // With no original state the old value stays null, even for a secure property; a
                // deleted property without original state records its value as the old value.
                if (originalState != null) {
                    oldValue = (property.isSecure()) ? "****" : originalValue;
                }
                else if (auditAction.equals(AuditAction.Delete)) {
                    oldValue = value;
                    value = null;
                }
                String auditParam = property.getName() + "|" + descriptionName;
                String message = TranslateMessage.translate(messageKey, auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, 
                        oldValue, value);
                auditRecords.add(audit);
            }
        }
    }
    
    @Override
    protected AuditObjectType getType(Project persistent) {
        return type;
    }

    /**
     * Wraps the project name in the ProjectObject translation; every message in this auditor uses
     * it.
     */
    @Override
    protected String getDescriptionName(Project persistent) {
        String message = TranslateMessage.translate("ProjectObject", 
                persistent.getName());
        return message;
    }
}

/*
 * Turns an edit of a process template into audit records by comparing its current fields with the
 * stored original state. The original values are read under the keys "name", "description",
 * "isActive", "workflowDefHandle" and "propertyList". A changed name, description, active flag or
 * definition each yields one Edit record carrying the old and the new value as strings. Property
 * changes are passed to PropertyTemplateAuditor, using the original list's new, dirty and deleted
 * objects. Records come out in a fixed order: name, description, active, definition, then added,
 * modified and deleted properties.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.property.PropertyTemplateAuditor;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WorkflowTemplateAuditor
    extends AbstractAuditor<WorkflowTemplate> {
    
    /**
     * Every record this auditor builds is typed ProcessTemplate.
     */
    private static final AuditObjectType type = AuditObjectType.ProcessTemplate;
    
    
    public WorkflowTemplateAuditor() {
        super();
    }

    
    @Override
    @SuppressWarnings("unchecked")
    public List<AuditRecord> auditOnEdit(WorkflowTemplate persistent, ObjectFieldState originalState) {
        // The build or secondary template label from getDescriptionName is placed in each field
        // message.
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // name edited
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // Both message arguments are passed as one string joined by "|".
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = 
                new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, 
                                String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }

        // description edited
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = 
                new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, 
                                String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        // active edited
        if (!ObjectUtils.equals(persistent.isActive, originalState.get("isActive"))) {
            String activatedMessage = TranslateMessage.translate("ActivatedObject", descriptionName);
            String deactivatedMessage = TranslateMessage.translate("DeactivatedObject", descriptionName);
            // Both messages are translated, and the record uses the one that matches the new
            // state.
            String message = persistent.isActive() ? activatedMessage : deactivatedMessage;
            AuditRecord audit = 
                new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, 
                                String.valueOf(originalState.get("isActive")),
                                String.valueOf(persistent.isActive()));
            auditRecords.add(audit);
        }

        // workflow definition edited
        if (!ObjectUtils.equals(persistent.workflowDefHandle, originalState.get("workflowDefHandle"))) {
            String fieldName = TranslateMessage.translate("WorkflowLowercase");
            String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
            // getHandleName turns the old and the new handle into names for the record's old and
            // new values.
            String oldName = getHandleName(((Handle)originalState.get("workflowDefHandle")));
            String newName = getHandleName(persistent.workflowDefHandle);
            AuditRecord audit = 
                new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, 
                                oldName, newName);
            auditRecords.add(audit);
        }

        // workflow template properties added/modified/deleted
        PersistentList<WorkflowTemplateProperty> originalProps;
        // The cast assumes the stored "propertyList" entry is a PersistentList. If it is absent,
        // the getNewObjects call below throws NullPointerException.
        originalProps = (PersistentList<WorkflowTemplateProperty>) originalState.get("propertyList");
        PropertyTemplateAuditor<WorkflowTemplateProperty> propertyAuditor = 
                                                       new PropertyTemplateAuditor<WorkflowTemplateProperty>();
        // added
        propertyAuditor.auditProperties(auditRecords, persistent, originalProps.getNewObjects(), 
                                        "Added", type);
        // modified
        propertyAuditor.auditModifiedProperties(auditRecords, persistent, originalProps.getDirtyObjects(), 
                                                type);
        // deleted
        propertyAuditor.auditProperties(auditRecords, persistent, originalProps.getDeletedObjects(), 
                                        "Deleted", type);
        
        return auditRecords;
    }
    
    
    private void auditProperties(List<AuditRecord> auditRecords, WorkflowTemplate persistent, 
                                 List<WorkflowTemplateProperty> properties, String action) {
        AuditAction auditAction = AuditAction.Create;
        String messageKey = "PropertyAddedOn";
        // Only the action "Deleted" maps to a Delete record with the deleted-property message; any
        // other string gives a Create record.
        if ("Deleted".equals(action)) {
            auditAction = AuditAction.Delete;
            messageKey = "PropertyDeletedOn";
        }
        String descriptionName = getName(persistent);
        for (WorkflowTemplateProperty property : properties) {
            String value = property.getPropertyValue().getDisplayedValue();
            String oldValue = null;
            if (property.getOriginalState() != null) {
                // Secure properties record "****" instead of their original value. The old value
                // stays null when the property has no original state.
                oldValue = property.isSecure() ? "****" : (String)property.getOriginalState().get("value");
            }
            String auditParam = property.getName() + "|" + descriptionName;
            String message = TranslateMessage.translate(messageKey, auditParam);
            AuditRecord audit =
                    new AuditRecord(auditAction, type, getId(persistent), getName(persistent), message,
                                    oldValue, value);
            auditRecords.add(audit);
        }
    }

    
    @Override
    protected String getId(WorkflowTemplate processTemplate) {
        // Uses the template's id as a string, so the template must already have an id.
        return processTemplate.getId().toString();
    }


    @Override
    protected String getName(WorkflowTemplate processTemplate) {
        return processTemplate.getName();
    }


    @Override
    protected AuditObjectType getType(WorkflowTemplate processTemplate) {
        return type;
    }

    @Override
    protected String getDescriptionName(WorkflowTemplate persistent) {
        String message = "";
        // Originating templates get the build template wording; all others get the secondary
        // template wording.
        if (persistent.isOriginating()) {
            message = TranslateMessage.translate("BuildProcessTemplateObject", persistent.getName());
        }
        else {
            message = TranslateMessage.translate("SecondaryProcessTemplateObject", persistent.getName());
        }
        return message;
    }
}

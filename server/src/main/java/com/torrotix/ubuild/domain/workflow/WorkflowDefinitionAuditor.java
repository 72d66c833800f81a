/*
 * Builds audit records for edits to a workflow definition by comparing its current name and
 * description with the values captured before the edit. auditOnEdit returns at most two Edit
 * records, one per changed field, each holding the old value, the new value and a translated
 * message; getDescriptionName supplies the label used in those messages.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WorkflowDefinitionAuditor
extends AbstractAuditor<WorkflowDefinition> {
    
    private static final AuditObjectType type = AuditObjectType.Workflow;

    /**************************************************************************
     * @see com.torrotix.ubuild.persistence.auditing.AbstractAuditor#auditOnEdit(com.torrotix.ubuild.domain.persistent.Persistent, com.torrotix.persistence.ObjectFieldState)
     */
    @Override
    public List<AuditRecord> auditOnEdit(WorkflowDefinition persistent,
            ObjectFieldState originalState) {
        // Computed once and reused in both field messages.
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // name
        if (!ObjectUtils.equals(persistent.getName(), 
                originalState.get("name"))) {
            // ObjectUtils.equals treats two nulls as equal, so a field that stays null yields no
            // record.
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The field label and description name go in as one pipe-joined argument, e.g. "name|"
            // followed by the translated workflow label.
            String message = TranslateMessage.translate("EditedFieldOf", 
                fieldName + "|" + descriptionName);
            // String.valueOf turns a null original name into the text "null" for the old value,
            // while the new value is passed as is.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, 
                getId(persistent), getName(persistent), message, 
                String.valueOf(originalState.get("name")), 
                persistent.getName());
            
            auditRecords.add(audit);
        }
        
        // description
        if (!ObjectUtils.equals(persistent.getDescription(), 
                originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", 
                fieldName + "|" + descriptionName);
            // A description set for the first time records the text "null" as its old value.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, 
                getId(persistent), getName(persistent),message, 
                String.valueOf(originalState.get("description")), 
                persistent.getDescription());
            
            auditRecords.add(audit);
        }

        // Empty when neither field changed.
        return auditRecords;
    }
    
    /**************************************************************************
     * @see com.torrotix.ubuild.persistence.auditing.AbstractAuditor#getType(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    protected AuditObjectType getType(WorkflowDefinition persistent) {
        return type;
    }

    /**************************************************************************
     * @see com.torrotix.ubuild.persistence.auditing.AbstractAuditor#getDescriptionName(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    protected String getDescriptionName(WorkflowDefinition persistent) {
        // Filled with the current name, so after a rename the label shows the new name.
        String message = TranslateMessage.translate("WorkflowObject", 
            persistent.getName());
        return message;
    }
}

/*
 * Builds audit records for edits to a ScriptedWorkflowCaseSelector. It compares the selector's
 * current name, description, event type and script with the values saved in originalState under
 * those field names. Each changed field yields one Edit record carrying the old and new values and
 * a translated message. Unchanged fields yield nothing, so an edit with no differences returns an
 * empty list.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;
import com.torrotix.ubuild.scripting.notifications.events.NotificationEventEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ScriptedWorkflowCaseSelectorAuditor extends AbstractAuditor<ScriptedWorkflowCaseSelector> {

    private static final AuditObjectType type = AuditObjectType.NotificationEventSelector;
    
    @Override
    public List<AuditRecord> auditOnEdit(ScriptedWorkflowCaseSelector persistent, ObjectFieldState originalState) {
        // The id, name and translated object description are computed once and shared by every
        // record.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // EditedFieldOf gets its two arguments as one string joined by a pipe: the field
            // label, then the object description.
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
        
        // Old and new values are recorded through the enum's getName rather than String.valueOf,
        // so both must be non-null here.
        if (!ObjectUtils.equals(persistent.getEventType(), originalState.get("eventType"))) {
            String fieldName = TranslateMessage.translate("EventType");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                    ((NotificationEventEnum) originalState.get("eventType")).getName(),
                    persistent.getEventType().getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getScript(), originalState.get("script"))) {
            String fieldName = TranslateMessage.translate("ScriptLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                    String.valueOf(originalState.get("script")), persistent.getScript());
            auditRecords.add(audit);
        }
        
        return auditRecords;
    }
    
    @Override
    protected AuditObjectType getType(ScriptedWorkflowCaseSelector persistent) {
        return type;
    }

    @Override
    protected String getDescriptionName(ScriptedWorkflowCaseSelector persistent) {
        // The selector's name fills the translated object label, which also forms the second half
        // of each EditedFieldOf argument.
        return TranslateMessage.translate("NotificationEventSelectorObject", persistent.getName());
    }
    
    

}

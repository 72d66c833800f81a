/*
 * Builds audit records for an edited trigger by comparing its current values with the recorded
 * original field state. auditOnEdit checks name, enabled, forced and priority in turn, then passes
 * the property map's inserted and updated entries to auditProperties. auditProperties looks each
 * property up on the trigger's process or that process's template to decide whether to mask its
 * values. Every record carries the same id, name and translated description, and an unchanged
 * trigger yields an empty list.
 */
package com.torrotix.ubuild.domain.trigger;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.trigger.postprocess.PostProcessTrigger;
import com.torrotix.ubuild.domain.trigger.remoterequest.repository.RepositoryRequestTrigger;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Populates the Auditor for all Triggers.
 */
public class TriggerAuditor extends AbstractAuditor<Trigger> {
    /**
     * Every record from this auditor uses the Trigger object type, whatever the trigger's
     * subclass.
     */
    private static final AuditObjectType type = AuditObjectType.Trigger;
    
    @Override
    public List<AuditRecord> auditOnEdit(Trigger persistent, ObjectFieldState originalState) {
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // Computed once and shared by all records of this edit; getDescriptionName also
        // dereferences the trigger's workflow.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        // ObjectUtils.equals treats two nulls as equal, so a name that stays null adds no record;
        // String.valueOf renders a null old name as the text null.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
                    String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        // The current boolean is boxed and compared with the stored value, so a record is added
        // whenever the stored value is not a Boolean equal to the current one.
        if (!ObjectUtils.equals(persistent.isEnabled(), originalState.get("enabled"))) {
            String disabledMsg = TranslateMessage.translate("Disabled");
            String enabledMsg = TranslateMessage.translate("Enabled");
            String fieldName = TranslateMessage.translate("TriggerEnabledStatus");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            // The old state is taken as the opposite of the current one: if the trigger is now
            // enabled, before reads as the Disabled text and after as the Enabled text.
            String before = persistent.isEnabled() ? disabledMsg : enabledMsg;
            String after = !persistent.isEnabled() ? disabledMsg : enabledMsg;
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, before, after);
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.isForced(), originalState.get("forced"))) {
            String unforceddMsg = TranslateMessage.translate("TriggerUnforced");
            String forcedMsg = TranslateMessage.translate("TriggerForced");
            String fieldName = TranslateMessage.translate("TriggerForceStatus");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            // Same inversion as for enabled: a trigger that is now forced gets the unforced text
            // as before and the forced text as after.
            String before = persistent.isForced() ? unforceddMsg : forcedMsg;
            String after = !persistent.isForced() ? unforceddMsg : forcedMsg;
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, before, after);
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getPriority(), originalState.get("priority"))) {
            String fieldName = TranslateMessage.translate("PriorityLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
                    ((WorkflowPriorityEnum) originalState.get("priority")).getName(), 
                    persistent.getPriority().getName());
            auditRecords.add(audit);
        }
        
        // This is the trigger's live map; auditProperties reads each property's prior value from
        // it with getOriginal.
        PersistentMap<String, String> originalProps = persistent.propertyname2value;
        // Inserted entries are audited as creations and updated ones as edits; the action string
        // picks which.
        auditProperties(auditRecords, persistent, originalProps.getInsertedArray(), "Initialized", originalProps);
        auditProperties(auditRecords, persistent, originalProps.getUpdatedArray(), "Edited", originalProps);
        
        return auditRecords;
    }

    protected void auditProperties(List<AuditRecord> auditRecords, Trigger persistent, 
            MapEntry<String, String>[] entries, String action, PersistentMap<String, String> originalProps) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        AuditAction auditAction = AuditAction.Create;
        String messageKey = "PropertyAddedOn";
        // Any action other than exactly Edited keeps the Create action and the added-property
        // message.
        if (action.equals("Edited")) {
            auditAction = AuditAction.Edit;
            messageKey = "PropertyEditedOn";
        }
        
        for (MapEntry<String, String> entry : entries) {
            String propName = entry.getKey();
            String propValue = entry.getValue();
            String oldValue = originalProps.getOriginal(propName);
            Workflow process = null;
            // A post-process trigger resolves properties against its secondary process, the same
            // choice Trigger makes when it applies property values.
            if (persistent instanceof PostProcessTrigger) {
                process = ((PostProcessTrigger) persistent).getSecondaryProcess();
            } else {
                process = persistent.getWorkflow();
            }
            
            WorkflowTemplateProperty templateProperty = null;
            // A property defined on the process wins; the process's template is consulted only
            // when that lookup returns null.
            WorkflowProperty property = process.getProperty(propName);
            
            // If the property is from the template, retrieve it.
            if (property == null) {
                templateProperty = process.getTemplate().getProperty(propName);
            }
            
            // A property found on neither the process nor its template produces no record.
            if (property != null || templateProperty != null) {
                boolean isSecure = property != null ? property.isSecure() : templateProperty.isSecure();
                // Secure values are replaced by the fixed mask, but a null stays null, so the
                // record still shows when a value was absent before or after.
                oldValue = oldValue != null && isSecure ? "****" : oldValue;
                propValue = propValue != null && isSecure ? "****" : propValue;
                String auditParam = propName + "|" + descriptionName;
                String message = TranslateMessage.translate(messageKey, auditParam);
                
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, oldValue, propValue);
                auditRecords.add(audit);
            }
        }
    }

    @Override
    protected String getId(Trigger persistent) {
        return persistent.getId().toString();
    }

    @Override
    protected String getName(Trigger persistent) {
        return persistent.getName();
    }

    @Override
    protected AuditObjectType getType(Trigger persistent) {
        return type;
    }

    @Override
    protected String getDescriptionName(Trigger persistent) {
        String message = "";
        // The translation parameter joins the trigger name and the workflow's name-with-project
        // with a bar, the separator every message in this class uses.
        String auditParam = persistent.getName() + "|" + persistent.getWorkflow().getNameWithProject();
        // Scheduled triggers are tested first, then repository-request triggers; any other
        // subclass gets the generic message.
        if (persistent instanceof ScheduledTrigger) {
            message = TranslateMessage.translate("TriggerScheduleOnWorkflow", auditParam);
        }
        else if (persistent instanceof RepositoryRequestTrigger) {
            message = TranslateMessage.translate("TriggerRepositoryOnWorkflow", auditParam);
        }
        else {
            message = TranslateMessage.translate("TriggerOnWorkflow", auditParam);
        }
        return message;
    }
}

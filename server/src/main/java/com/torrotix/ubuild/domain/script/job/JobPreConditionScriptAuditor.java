/*
 * Produces audit records for an edit of a job pre-condition script by comparing its current name,
 * description and body with the field snapshot taken before the edit. Each changed field yields
 * one Edit record carrying a translated message, the old value and the new value. Unchanged fields
 * yield nothing, so an edit that touches none of these three fields returns an empty list.
 */
package com.torrotix.ubuild.domain.script.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class JobPreConditionScriptAuditor extends AbstractAuditor<JobPreConditionScript>{
    private static final AuditObjectType type = AuditObjectType.JobPreConditionScript;
    
    @Override
    public List<AuditRecord> auditOnEdit(JobPreConditionScript persistent, ObjectFieldState originalState) {
        // build preliminaries: object attributes, 
        // needed to construct the AuditRecord.
        String id = getId(persistent);
        String name =  getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // if an attribute has changed, create a record of it and add it to the list.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit =
                new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit =
                new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getBody(), originalState.get("script"))) {
            String fieldName = TranslateMessage.translate("ScriptBody");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit =
                new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("script")), persistent.getBody());
            auditRecords.add(audit);
        }
        
        return auditRecords;
    }
    
    @Override
    protected AuditObjectType getType(JobPreConditionScript persistent) {
        return type;
    }
    
    @Override
    protected String getDescriptionName(JobPreConditionScript persistent) {
        // The script's current name is used, so after a rename the description refers to the new
        // name.
        return TranslateMessage.translate("JobPreConditionScriptObject", persistent.getName());
    }
}

/*
 * Compares a job's current name, active flag and description with the values captured in the
 * original field state, and adds one edit audit record for each field that differs. The records
 * carry the job's id, current name and a translated message built around a label from
 * getDescriptionName. The overridden id, name, type and label methods give the base auditor the
 * same identifying values this method uses.
 */
package com.torrotix.ubuild.domain.jobconfig;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Turns changes to name, active and description into edit audit records; other fields produce
 * none.
 */
public class JobConfigAuditor extends AbstractAuditor<JobConfig> {
    
    /**
     * Records built here use the Workflow object type, and getType reports the same value.
     */
    private static final AuditObjectType type = AuditObjectType.Workflow;

    @Override
    public List<AuditRecord> auditOnEdit(JobConfig persistent, ObjectFieldState originalState) {
        // These values are read after the edit, so a renamed job is recorded under its new name,
        // and the old name appears only as the record's original value.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        String fieldName;
        String message;

        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            fieldName = TranslateMessage.translate("NameLowercase");
            // The field name and the job label are passed as one translation argument, joined by a
            // pipe.
            message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, 
                    String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }
        // The primitive is autoboxed, so this matches only when the stored original is a Boolean
        // of the same value.
        if (!ObjectUtils.equals(persistent.active, originalState.get("active"))) {
            String activatedMessage = TranslateMessage.translate("ActivatedObject", descriptionName);
            String deactivatedMessage = TranslateMessage.translate("DeactivatedObject", descriptionName);
            // The message describes the new state, not the change from the old one.
            message = persistent.active ? activatedMessage : deactivatedMessage;
            // The id and name are read straight from the job here, which gives the same values as
            // the getId and getName overrides.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, persistent.getId().toString(), persistent.getName(), message, 
                    String.valueOf(originalState.get("active")), String.valueOf(persistent.active));
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            fieldName = TranslateMessage.translate("DescriptionLowercase");
            message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, persistent.getId().toString(), 
                    persistent.getName(), message, String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        // If no audited field changed, the list is empty rather than null.
        return auditRecords;
    }

    @Override
    protected String getId(JobConfig persistent) {
        return persistent.getId().toString();
    }

    @Override
    protected String getName(JobConfig persistent) {
        return persistent.getName();
    }
    
    @Override
    protected AuditObjectType getType(JobConfig persistent) {
        return type;
    }

    @Override
    protected String getDescriptionName(JobConfig persistent) {
        return TranslateMessage.translate("JobObject", persistent.getName());
    }

}

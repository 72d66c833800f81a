/*
 * Builds the audit records for an edit of a step pre-condition script. It compares the script's
 * current name, description and body with the values in the original field state. One Edit record
 * is added for each field that differs, so an unchanged script yields an empty list. Each record
 * carries a translated message, the old value and the new value.
 */
package com.torrotix.ubuild.domain.script.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class StepPreConditionScriptAuditor extends AbstractAuditor<StepPreConditionScript> {

    private static final AuditObjectType type = AuditObjectType.StepPreConditionScript;

    public List<AuditRecord> auditOnEdit(StepPreConditionScript persistent,
            ObjectFieldState originalState) {

        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // ObjectUtils.equals treats two nulls as equal, so a field that stays null produces no
        // record.
        if (!ObjectUtils.equals(persistent.getName(), 
                originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", 
                    fieldName + "|" + descriptionName);
            // The old value goes through String.valueOf, so a null original is recorded as the
            // text "null".
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, 
                    name, message, String.valueOf(originalState.get("name")), 
                    persistent.getName());
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.getDescription(), 
                originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", 
                    fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, 
                    name, message, String.valueOf(originalState.get("description")), 
                    persistent.getDescription());
            auditRecords.add(audit);
        }
        // The body is compared against the "script" key because the field holding the body is
        // named script, even though its accessors are getBody and setBody.
        if (!ObjectUtils.equals(persistent.getBody(), 
                originalState.get("script"))) {
            String fieldName = TranslateMessage.translate("ScriptBody");
            String message = TranslateMessage.translate("EditedFieldOf", 
                    fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, 
                    name, message, String.valueOf(originalState.get("script")), 
                    persistent.getBody());
            auditRecords.add(audit);
        }

        return auditRecords;
    }

    /**
     * @see AbstractAuditor#getType(Persistent)
     */
    @Override
    protected AuditObjectType getType(StepPreConditionScript persistent) {
        return type;
    }

    /**
     * @see AbstractAuditor#getDescriptionName(Persistent)
     */
    @Override
    protected String getDescriptionName(StepPreConditionScript persistent) {
        // Translated label naming this script; it is inserted into each edit message after the
        // field name, separated by "|".
        return TranslateMessage.translate("StepPreConditionScriptObject", persistent.getName());
    }
}

/*
 * Builds audit records for an edit to a WorkDirScript by comparing its current name, description
 * and path script with the values saved in the original field state. Each field that differs
 * yields one Edit record carrying the script's id and name, a translated message, the old value as
 * a string and the new value. Unchanged fields yield nothing, so an edit that changes none of them
 * returns an empty list. getType and getDescriptionName report the fixed object type and a
 * translated label for the script.
 */
package com.torrotix.ubuild.domain.workdir;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WorkDirScriptAuditor
        extends AbstractAuditor<WorkDirScript> {

    //----------------------------------------------------------------------------------------------
    private static final AuditObjectType type =
        AuditObjectType.WorkDirScript;

    //**********************************************************************************************
    // OBJECT
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    @Override
    public List<AuditRecord> auditOnEdit(
            WorkDirScript persistent,
            ObjectFieldState originalState) {
        String id = getId(persistent);
        String name = getName(persistent);
        // Built once and reused as the object label in each field's message.
        String descriptionName = getDescriptionName(persistent);

        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // originalState is keyed by field name, so the keys must match the field names in
        // WorkDirScript; the comparison is null-safe.
        if (!ObjectUtils.equals(persistent.getName(),
                                originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);

            // String.valueOf turns a missing original value into "null", while the new value is
            // passed as it is, possibly null.
            AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type,
                    id, name, message,
                    String.valueOf(originalState.get("name")),
                    persistent.getName());
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getDescription(),
                                originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);

            AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type,
                    id, name, message,
                    String.valueOf(originalState.get("description")),
                    persistent.getDescription());
            auditRecords.add(audit);
        }
        // The path script lives in the field named workDirPath, so that key is read here rather
        // than the accessor's name.
        if (!ObjectUtils.equals(persistent.getPathScript(),
                                originalState.get("workDirPath"))) {
            // A changed path is labelled with the "ScriptBody" translation in the message.
            String fieldName = TranslateMessage.translate("ScriptBody");
            String message = TranslateMessage.translate(
                    "EditedFieldOf", fieldName + "|" + descriptionName);

            AuditRecord audit = new AuditRecord(
                    AuditAction.Edit, type,
                    id, name, message,
                    String.valueOf(originalState.get("workDirPath")),
                    persistent.getPathScript());
            auditRecords.add(audit);
        }
        return auditRecords;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected AuditObjectType getType(WorkDirScript persistent) {
        return type;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getDescriptionName(WorkDirScript persistent) {
        // Passes the script name as the argument of the translated object label; a null name goes
        // through unchanged.
        String message = TranslateMessage.translate(
                "WorkDirScriptObject", persistent.getName());
        return message;
    }
}

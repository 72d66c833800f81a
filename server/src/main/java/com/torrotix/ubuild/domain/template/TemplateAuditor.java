/*
 * Compares four fields of an edited Template with its saved field state and builds a translated
 * Edit audit record for each difference. getType and getDescriptionName are overrides for the
 * AbstractAuditor base, and auditOnEdit also calls getDescriptionName to label every record it
 * builds.
 */
package com.torrotix.ubuild.domain.template;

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
 * Writes audit records for edits to notification templates.
 */
public class TemplateAuditor extends AbstractAuditor<Template> {
    /**
     * Every template record uses this one object type, whatever the template.
     */
    private static final AuditObjectType type = AuditObjectType.NotificationTemplate;


    /**
     * Adds one Edit record for each changed field among name, description, contentType and
     * templateText. It returns an empty list when none differ. The originalState keys must match
     * the field names.
     */
    @Override
    public List<AuditRecord> auditOnEdit(Template persistent,
                                         ObjectFieldState originalState) {

        // These three values are computed once and shared by every record built below, so all
        // records from one edit carry the same id, name and description.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);

        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // ObjectUtils.equals treats two nulls as equal, so null to null writes no record.
        if (!ObjectUtils.equals(persistent.name, originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // Field label and object description travel as one pipe-separated argument to the
            // "EditedFieldOf" message.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            // The old value goes through String.valueOf, so a missing or null original becomes the
            // text "null", while the new value is passed as it stands.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("name")), persistent.name);
            auditRecords.add(audit);
        }
        // The checks are independent and run in a fixed order: changing both name and templateText
        // gives two records, the name record first.
        if (!ObjectUtils.equals(persistent.description, originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("description")), persistent.description);
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.contentType, originalState.get("contentType"))) {
            String fieldName = TranslateMessage.translate("ContentType");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("contentType")), persistent.contentType);
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.templateText, originalState.get("templateText"))) {
            // The templateText field is labelled with the "Content" key, not its own field name.
            String fieldName = TranslateMessage.translate("Content");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                String.valueOf(originalState.get("templateText")), persistent.templateText);
            auditRecords.add(audit);
        }

        return auditRecords;
    }


    /**
     * The argument is ignored; the result is always the shared constant.
     */
    @Override
    protected AuditObjectType getType(Template persistent) {
        return type;
    }


    @Override
    protected String getDescriptionName(Template persistent) {
        // This uses the template's current getName(), not the name in the original state, so
        // records from an edit are described under the current name.
        return TranslateMessage.translate("NotificationTemplateObject", persistent.getName());
    }
}

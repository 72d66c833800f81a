/*
 * Builds audit records for edits to a source config template. It compares the template's current
 * name and description with the field state captured when it was loaded, then passes added,
 * modified and deleted properties to a shared property template auditor. The overridden getters
 * supply the id, name, type and description phrase used in the records. auditOnPropertyChange
 * makes one record for a single property value change and masks secure values. Each message comes
 * from translating a key with parameters joined by "|".
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.property.PropertyTemplateAuditor;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class SourceConfigTemplateAuditor extends AbstractAuditor<SourceConfigTemplate> {

    /**
     * The single object type stamped on every record this auditor creates, also returned by
     * getType.
     */
    private static final AuditObjectType type = AuditObjectType.SourceConfigTemplate;

    /**
     * Returns one record per detected change, so an unchanged template yields an empty list.
     * originalState must hold a PersistentList under "propertyList", because it is cast and used
     * without a check.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AuditRecord> auditOnEdit(SourceConfigTemplate persistent, ObjectFieldState originalState) {
        final String id = getId(persistent);
        final String name = getName(persistent);
        final String descriptionName = getDescriptionName(persistent);

        List<AuditRecord> auditRecords = new ArrayList<>();

        // ObjectUtils.equals treats two nulls as equal, so null-to-null gives no record while
        // setting or clearing the name does. The old value goes through String.valueOf, so a null
        // original is recorded as the text "null".
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The translation gets its parameters as one "|" joined string: the translated field
            // label first, then the template's description phrase.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message, String.valueOf(originalState.get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        // Change tracking lives on the original list: new, dirty and deleted objects are read from
        // it rather than from the template's current list.
        PersistentList<SourceConfigTemplateProperty> originalProps = (PersistentList<SourceConfigTemplateProperty>) originalState.get("propertyList");
        PropertyTemplateAuditor<SourceConfigTemplateProperty> propertyAuditor = new PropertyTemplateAuditor<>();
        // The calls run in the order added, modified, deleted, which sets the order of property
        // records after any name and description records.
        propertyAuditor.auditProperties(auditRecords, persistent, originalProps.getNewObjects(), "Added", type);
        propertyAuditor.auditModifiedProperties(auditRecords, persistent, originalProps.getDirtyObjects(), type);
        propertyAuditor.auditProperties(auditRecords, persistent, originalProps.getDeletedObjects(), "Deleted", type);

        return auditRecords;
    }

    private void auditProperties(List<AuditRecord> auditRecords, SourceConfigTemplate persistent, List<SourceConfigTemplateProperty> properties, String action) {
        AuditAction auditAction = AuditAction.Create;
        String messageKey = "PropertyAddedOn";

        if ("Edited".equals(action)) {
            auditAction = AuditAction.Edit;
            messageKey = "PropertyEditedOn";
        }
        else if ("Deleted".equals(action)) {
            auditAction = AuditAction.Delete;
            messageKey = "PropertyDeletedOn";
        }

        final String id = getId(persistent);
        final String name = getName(persistent);
        final String descriptionName = getDescriptionName(persistent);

        for (SourceConfigTemplateProperty property : properties) {
            String value = property.getPropertyValue().getDisplayedValue();
            String oldValue = null;
            if (property.getOriginalState() != null) {
                oldValue = property.isSecure() ? "****" : (String)property.getOriginalState().get("value");
            }

            String auditParam = property.getName() + "|" + descriptionName;
            String message = TranslateMessage.translate(messageKey, auditParam);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, oldValue, value);
            auditRecords.add(audit);
        }
    }

    @Override
    protected String getId(SourceConfigTemplate persistent) {
        // Requires a template that already has an id, since toString is called on it directly.
        return persistent.getId().toString();
    }

    @Override
    protected String getName(SourceConfigTemplate persistent) {
        return persistent.getName();
    }

    @Override
    protected AuditObjectType getType(SourceConfigTemplate persistent) {
        return type;
    }

    @Override
    protected String getDescriptionName(SourceConfigTemplate persistent) {
        // The translated phrase naming this template, used as the second "|" parameter in every
        // message.
        return TranslateMessage.translate("SourceConfigSourceTemplateObject", persistent.getName());
    }

    /**
     * Records one edit for a single property value. When the property is secure, both the old and
     * new values are stored as "****"; otherwise they are stored as passed. The message uses key
     * "ChangedObjectOn" with the property name and description phrase.
     */
    public AuditRecord auditOnPropertyChange(SourceConfigTemplate persistent, PropValue propValue, String oldValue, String newValue) {
        String auditParam = propValue.getName() + "|" + getDescriptionName(persistent);
        String message = TranslateMessage.translate("ChangedObjectOn", auditParam);
        return new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message,
                               propValue.isSecure() ? "****" : oldValue,
                               propValue.isSecure() ? "****" : newValue);
    }
}

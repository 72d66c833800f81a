/*
 * Builds audit records for an edited workflow by comparing its current values with the saved
 * original field state. Scalar fields and handles are checked first, and each difference yields
 * one Edit record. Property map entries follow: inserted, then updated, then deleted. Last come
 * the process property list's new, dirty and deleted objects, which are handed to
 * PropertyTemplateAuditor. Every record carries the owning project's id and name with type
 * Project, and its message names the workflow through getDescriptionName.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateProperty;
import com.torrotix.ubuild.domain.property.CascadablePropertyValue;
import com.torrotix.ubuild.domain.property.PropertyTemplateAuditor;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WorkflowAuditor extends AbstractAuditor<Workflow> {
    /**
     * Workflow changes are filed under the Project object type, and getType returns this same
     * constant.
     */
    private static final AuditObjectType type = AuditObjectType.Project;

    @Override
    public List<AuditRecord> auditOnEdit(Workflow persistent, ObjectFieldState originalState) {
        // Computed once and reused in every field message below.
        String descriptionName = getDescriptionName(persistent);

        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // ObjectUtils.equals treats two nulls as equal and null against a value as a change. The
        // originalState keys must match the strings used here.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The translated template gets both arguments as one pipe-joined string,
            // fieldName|descriptionName.
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            // The old value goes through String.valueOf, so a missing original is recorded as the
            // text "null", while the new name is passed through unchanged.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, String.valueOf(originalState.get("name")),
                    persistent.getName());
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, String.valueOf(originalState
                    .get("description")), persistent.getDescription());
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getSuccessReportTimeType(), originalState.get("successReportTimeType"))) {
            String fieldName = TranslateMessage.translate("SuccessReportTimeType");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            // The new value is the enum constant's name, or null when unset. The old value is
            // String.valueOf of whatever object the state holds.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, String.valueOf(originalState
                    .get("successReportTimeType")), persistent.getSuccessReportTimeType() == null ? null : persistent.getSuccessReportTimeType().name());
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getSuccessReportTimeNum(), originalState.get("successReportTimeNum"))) {
            String fieldName = TranslateMessage.translate("SuccessReportTimeNumber");
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            // Both sides are stringified, so a null count appears as "null" on either side.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, String.valueOf(originalState
                    .get("successReportTimeNum")), String.valueOf(persistent.getSuccessReportTimeNum()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.isActive, originalState.get("isActive"))) {
            String activatedMessage = TranslateMessage.translate("ActivatedObject", descriptionName);
            String deactivatedMessage = TranslateMessage.translate("DeactivatedObject", descriptionName);
            // The message follows the new state: a workflow that is now active gets
            // ActivatedObject, otherwise DeactivatedObject.
            String message = persistent.isActive() ? activatedMessage : deactivatedMessage;
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, String.valueOf(originalState.get("isActive")), String.valueOf(persistent.isActive()));
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.skippingQuietPeriod, originalState.get("skippingQuietPeriod"))) {
            String fieldName = TranslateMessage.translate("NotificationSchemeLowercase");
            @SuppressWarnings("unused")
            String message = TranslateMessage.translate("EditedFieldOf", (fieldName + "|" + descriptionName));
            // The record's message is this fixed text, and the old and new values are the
            // stringified flag values.
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent),
                    "Edited skip quiet period setting of " + descriptionName, String.valueOf(originalState.get("skippingQuietPeriod")),
                    String.valueOf(persistent.isSkippingQuietPeriod()));
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.notificationSchemeHandle, originalState.get("notificationSchemeHandle"))) {
            String fieldName = TranslateMessage.translate("NotificationSchemeLowercase");
            String message = TranslateMessage.translate("ChangedFieldOf", (fieldName + "|" + descriptionName));
            // Both handles are turned into names through getHandleName, so the record stores names
            // rather than handle objects. The original is cast from the stored state.
            String originalName = getHandleName((Handle) originalState.get("notificationSchemeHandle"));
            String newName = getHandleName(persistent.notificationSchemeHandle);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, originalName, newName);
            auditRecords.add(audit);
        }
        if (!ObjectUtils.equals(persistent.priorityScriptHandle, originalState.get("priorityScriptHandle"))) {
            String fieldName = TranslateMessage.translate("PriorityScript");
            String message = TranslateMessage.translate("ChangedFieldOf", (fieldName + "|" + descriptionName));
            String originalName = getHandleName((Handle) originalState.get("priorityScriptHandle"));
            String newName = getHandleName(persistent.priorityScriptHandle);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, originalName, newName);
            auditRecords.add(audit);
        }

        // property List MapEntry
        @SuppressWarnings("unchecked")
        PersistentMap<String, CascadablePropertyValue> originalProps = (PersistentMap<String, CascadablePropertyValue>) originalState.get("name2property");
        // The state must hold "name2property" as a PersistentMap, because it is dereferenced
        // directly. Inserted entries become Create records, updated entries Edit records, and
        // deleted entries Delete records, in that order.
        auditProperties(auditRecords, persistent, originalProps.getInsertedArray(), true);
        auditUpdatedProperties(auditRecords, persistent, originalProps);
        auditProperties(auditRecords, persistent, originalProps.getDeletedArray(), false);

        @SuppressWarnings("unchecked")
        PersistentList<ProjectTemplateProperty> originalProcessProps = (PersistentList<ProjectTemplateProperty>) originalState.get("propertyList");

        PropertyTemplateAuditor<ProjectTemplateProperty> propertyAuditor = new PropertyTemplateAuditor<ProjectTemplateProperty>();
        // The "Added" and "Deleted" labels passed here select how the delegate describes each
        // change, and modified objects go through their own method.
        propertyAuditor.auditProperties(auditRecords, persistent, originalProcessProps.getNewObjects(), "Added", type);
        propertyAuditor.auditModifiedProperties(auditRecords, persistent, originalProcessProps.getDirtyObjects(), type);
        propertyAuditor.auditProperties(auditRecords, persistent, originalProcessProps.getDeletedObjects(), "Deleted", type);

        return auditRecords;
    }

    /**
     * Adds one record per map entry. The added flag chooses the action, the message key, and which
     * side holds the displayed value, leaving the other side null. For example, an inserted entry
     * foo=bar gives Create with old null and new "bar", and a deleted one gives Delete with old
     * "bar" and new null.
     */
    private void auditProperties(List<AuditRecord> auditRecords, Workflow persistent, MapEntry<String, CascadablePropertyValue>[] mapEntries, boolean added) {
        AuditAction auditAction = AuditAction.Create;
        String messageKey = "PropertyAddedOn";

        if (!added) {
            auditAction = AuditAction.Delete;
            messageKey = "PropertyDeletedOn";
        }

        // Attribution and description are computed once, before the loop.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);

        for (MapEntry<String, CascadablePropertyValue> entry : mapEntries) {
            String propName = entry.getKey();
            CascadablePropertyValue propValue = entry.getValue();
            // Each entry's value must be non-null, since its displayed value is read
            // unconditionally.
            String value = propValue.getDisplayedValue();

            String oldValue = null;
            String newValue = null;
            if (added) {
                newValue = value;
            }
            else {
                oldValue = value;
            }

            String auditParam = (propName + "|" + descriptionName);
            String message = TranslateMessage.translate(messageKey, auditParam);

            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, oldValue, newValue);
            auditRecords.add(audit);
        }
    }

    /**
     * For each updated entry, pairs the current value with props.getOriginal(propName) and records
     * an Edit with the old and new displayed values.
     */
    private void auditUpdatedProperties(List<AuditRecord> auditRecords, Workflow persistent, PersistentMap<String, CascadablePropertyValue> props) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);

        for (MapEntry<String, CascadablePropertyValue> entry : props.getUpdatedArray()) {
            String propName = entry.getKey();
            CascadablePropertyValue propValue = entry.getValue();
            CascadablePropertyValue originalValue = props.getOriginal(propName);

            String value = propValue.getDisplayedValue();
            String oldValue = null;
            // With no original recorded for the key, the old value stays null.
            if (originalValue != null) {
                oldValue = originalValue.getDisplayedValue();
            }

            StringBuilder description = new StringBuilder();
            // Builds a literal message, e.g. "Edited property foo on " followed by the description
            // name.
            description.append("Edited property ").append(propName).append(" on ").append(descriptionName);

            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, description.toString(), oldValue, value);
            auditRecords.add(audit);
        }
    }

    @Override
    protected String getId(Workflow workflow) {
        // Records are keyed to the owning project, so the workflow must have a project with an id.
        return workflow.getProject().getId().toString();
    }

    @Override
    protected String getName(Workflow workflow) {
        return workflow.getProject().getName();
    }

    @Override
    protected String getDescriptionName(Workflow workflow) {
        // Passes workflow name|project name to the template. Originating workflows use
        // BuildProcessOnProject, others SecondaryProcessOnProject.
        String auditParam = (workflow.getName() + "|" + workflow.getProject().getName());
        String message = "";
        if(workflow.isOriginating()) {
            message = TranslateMessage.translate("BuildProcessOnProject", auditParam);
        }
        else {
            message = TranslateMessage.translate("SecondaryProcessOnProject", auditParam);
        }
        return message;
    }

    @Override
    protected AuditObjectType getType(Workflow persistent) {
        // Returns the shared Project constant whatever workflow is passed.
        return type;
    }
}

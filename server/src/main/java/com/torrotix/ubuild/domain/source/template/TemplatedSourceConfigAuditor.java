/*
 * Builds audit records for edits to a templated source config. auditOnEdit compares the current
 * name with the saved field state, then passes the property list's inserted, updated and deleted
 * entries to auditProperties. auditProperties maps each action string to an AuditAction and
 * message key, and for each entry can emit a rename record, a value record, or both.
 * auditOnRepositoryChange builds a single record for a repository swap. getId, getName and
 * getDescriptionName supply the project id, the project name and the translated description that
 * every message uses.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.ListEntry;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Audit records are filed under the owning project; every record carries the project's id and
 * name.
 */
public class TemplatedSourceConfigAuditor 
        extends AbstractAuditor<TemplatedSourceConfig> {
    /**
     * Every record is typed as a Project change, and getType returns this same constant.
     */
    private static final AuditObjectType type = AuditObjectType.Project;

    @Override
    public List<AuditRecord> auditOnEdit(
            TemplatedSourceConfig persistent, ObjectFieldState originalState) {
        // Records are appended in a fixed order: the name change first, then added, edited and
        // deleted properties.
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // name
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            // A rename from "A" to "B" gives one Edit record with old value "A" and new value "B".
            String fieldName = TranslateMessage.translate("NameLowercase");
            // Translation parameters are joined with "|", here the field name and the description.
            String auditParam = fieldName + "|" + getDescriptionName(persistent);
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            // The old side goes through String.valueOf, so a null original name is recorded as the
            // text "null".
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), message, 
                    String.valueOf(originalState.get("name")), persistent.getName());
            auditRecords.add(audit);
        }

        // properties
        PersistentList<SourceConfigProperty> originalProps = 
            (PersistentList<SourceConfigProperty>) originalState.get("propertyList");
        // originalProps must not be null. Inserted, updated and deleted entries are each audited
        // with the matching action.
        auditProperties(auditRecords, persistent, originalProps.getInsertedArray(), "Added");
        auditProperties(auditRecords, persistent, originalProps.getUpdatedArray(), "Edited");
        auditProperties(auditRecords, persistent, originalProps.getDeletedArray(), "Deleted");
        
        return auditRecords;
    }
    

    public AuditRecord auditOnRepositoryChange(
            TemplatedSourceConfig persistent, Repository oldRepo, Repository newRepo) {
        String name = getName(persistent);
        String message =  TranslateMessage.translate("ChangedObjectRepository", name);
        return new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                getName(persistent),  message, oldRepo == null ? "<none>" : oldRepo.getName(), 
                        newRepo == null ? "<none>" : newRepo.getName());
    }
    
    private void auditProperties(
            List<AuditRecord> auditRecords, TemplatedSourceConfig persistent, 
            ListEntry<SourceConfigProperty>[] entries, String action) {

        // Any action string other than "Edited" or "Deleted" is treated as an add.
        AuditAction auditAction = AuditAction.Create;
        // Add is the default, and the checks below only switch it to edit or delete.
        String messageKey = "PropertyAddedOn";
        if (action.equals("Edited")) {
            auditAction = AuditAction.Edit;
            messageKey = "PropertyEditedOn";
        }
        else if (action.equals("Deleted")) {
            auditAction = AuditAction.Delete;
            messageKey = "PropertyDeletedOn";
        }
        
        // The id, name and description are worked out once and shared by every record in this
        // batch.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        for (ListEntry<SourceConfigProperty> entry : entries) {
            SourceConfigProperty property = entry.getTarget();
            
            ObjectFieldState originalState = property.getOriginalState();
            // With no original state, an edited property with a name is always recorded as renamed
            // from null.
            String originalName = (originalState != null ? (String) originalState.get("name") : null);
            // Rename records come only from edited entries. Added and deleted entries skip this
            // check.
            if (auditAction.equals(AuditAction.Edit) && 
                !ObjectUtils.equals(property.getName(), originalName)) {
                String fieldName = TranslateMessage.translate("NameLowercase");
                String auditParam = fieldName + "|" + property.getName() + 
                        "|" + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, 
                        name, message, originalName, property.getName());
                auditRecords.add(audit);
            }
            
            String originalValue = (originalState != null ? (String) originalState.get("value") : null);
            // A deleted entry always gets a value record, while added and edited entries get one
            // only when the value differs from the original. An added property with value "x" and
            // no original state gives a record with old null and new "x". An added property with a
            // null value and no original state gives no record.
            if (auditAction.equals(AuditAction.Delete)
                    || !ObjectUtils.equals(property.getValue(), originalValue)) {
                // Secure values are masked as "****" on both the old and the new side.
                String value = (property.isSecure() ? "****" : property.getValue());
                // The old value stays null when there is no original state, as for a new property;
                // a deleted property without original state records its value as the old value.
                String oldValue = null;
                if (originalState != null) {
                    oldValue = (property.isSecure() ? "****" : originalValue);
                }
                else if (auditAction.equals(AuditAction.Delete)) {
                    oldValue = value;
                    value = null;
                }

                // Takes two message parameters: the property name and the config description.
                String auditParam = property.getName() + "|" + descriptionName;
                String message = TranslateMessage.translate(messageKey, auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, 
                        oldValue, value);
                auditRecords.add(audit);
            }
        }
    }
    
    @Override
    protected String getId(TemplatedSourceConfig sourceConfig) {
        // The id and name come from the project reached through the build profile, so all records
        // group under that project.
        return sourceConfig.getBuildProfile().getProject().getId().toString();
    }

    @Override
    protected String getName(TemplatedSourceConfig sourceConfig) {
        return sourceConfig.getBuildProfile().getProject().getName();
    }
    
    @Override
    protected String getDescriptionName(TemplatedSourceConfig sourceConfig) {
        BuildProfile buildProfile = sourceConfig.getBuildProfile();
        // The project here comes from the workflow, while getId and getName use the build
        // profile's project.
        Workflow workflow = buildProfile.getWorkflow();
        Project project = workflow.getProject();
        // Takes three parameters: the config name, the workflow name and the project name.
        String auditParam = sourceConfig.getName() + "|" + workflow.getName() + "|" + project.getName();
        return TranslateMessage.translate("SourceConfigOnBuildProcessOnProject", auditParam);
    }

    @Override
    protected AuditObjectType getType(TemplatedSourceConfig persistent) {
        return type;
    }
}

/*
 * Builds audit records for an edited project template by comparing its current values with the
 * original field state it is given. Each changed name, description or active flag yields one Edit
 * record with a translated message and the old and new values. Property additions, modifications
 * and deletions are handed to a property auditor, using the changes tracked on the original
 * property list, and the pre-process configuration goes to its own auditor. All records collect in
 * one list, which is returned.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.air.i18n.TranslateMessage;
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

public class ProjectTemplateAuditor extends AbstractAuditor<ProjectTemplate> {
    
    /**
     * Object type set on every record built in this class, passed to the helper auditors and
     * returned by getType.
     */
    private static final AuditObjectType type = AuditObjectType.ProjectTemplate;

    @Override
    public List<AuditRecord> auditOnEdit(ProjectTemplate persistent,
            ObjectFieldState originalState) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // ObjectUtils.equals counts two nulls as equal, so a name that stays null adds no record;
        // a null original value is stored as the text "null" by String.valueOf.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The field name and description name are joined with a pipe into the single argument
            // of the EditedFieldOf message.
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
        
        // this field is called 'isActive' within the object and we use a custom isActive() method in the object
        if (!ObjectUtils.equals(persistent.isActive, originalState.get("isActive"))) {
            // The key follows the new state: a change from false to true gives "ActivatedObject",
            // and true to false gives "DeactivatedObject".
            String messageKey = (persistent.isActive()) ? "ActivatedObject" : "DeactivatedObject";
            String message = TranslateMessage.translate(messageKey, descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name, message,
                    String.valueOf(originalState.get("isActive")), String.valueOf(persistent.isActive()));
            auditRecords.add(audit);
        }
            
        // check for add, delete, and edit of properties
        PersistentList<ProjectTemplateProperty> originalProps = (PersistentList<ProjectTemplateProperty>) 
                originalState.get("propertyList");
        
        // The original state must hold the property list, because its new, dirty and deleted
        // objects drive the three calls below, which append records in added, modified, deleted
        // order.
        PropertyTemplateAuditor<ProjectTemplateProperty> propertyAuditor = new PropertyTemplateAuditor<ProjectTemplateProperty>();
        propertyAuditor.auditProperties(auditRecords, persistent, originalProps.getNewObjects(), "Added", type);
        propertyAuditor.auditModifiedProperties(auditRecords, persistent, originalProps.getDirtyObjects(), type);
        propertyAuditor.auditProperties(auditRecords, persistent, originalProps.getDeletedObjects(), "Deleted", type);
        
        PreProcessConfigAuditor preProcessConfigAuditor = new PreProcessConfigAuditor();
        // Only the template's current pre-process configuration is passed, with no original state
        // for it.
        preProcessConfigAuditor.auditPreProcessConfig(auditRecords, persistent, persistent.getPreProcessConfig());
        
        return auditRecords;
    }
    
    @Override
    protected String getDescriptionName(ProjectTemplate template) {
        // Wraps the template's name in the translated "TemplateObject" text, which the messages
        // above use to name the edited object.
        return TranslateMessage.translate("TemplateObject", template.getName());
    }

    @Override
    protected AuditObjectType getType(ProjectTemplate persistent) {
        return type;
    }
}

/*
 * Builds audit records for the properties of a persistent owner. auditModifiedProperties compares
 * each property's current fields with the snapshot from getOriginalState and adds one Edit record
 * per changed field. auditProperties adds one Create or Delete record per property. Both methods
 * only append to the caller's list, and both describe the owner through getDescriptionName, which
 * picks a translated phrase by the owner's runtime class. Message parameters go to
 * TranslateMessage as one string joined with '|'. For a WorkflowProperty, the record is filed
 * under the workflow's project rather than the workflow.
 */
package com.torrotix.ubuild.domain.property;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The bound lets callers pass lists of any PropertyTemplate subclass. The direct read of the
 * protected allowedValues field works because this class is in the same package as
 * PropertyTemplate.
 */
public class PropertyTemplateAuditor <E extends PropertyTemplate> {

    /**
     * Static, so every instance shares one value; each call to auditModifiedProperties overwrites
     * it with the type argument as received.
     */
    private static AuditObjectType type;
    /**
     * Adds audit records for the modified fields of the given properties.
     * 
     * @param auditRecords All standard auditing data list.
     * @param persistent The persistent object.
     * @param properties The set of properties.
     * @param type Template or subject and provides primarily info needed to audit log.
     */
    public void auditModifiedProperties(List<AuditRecord> auditRecords, 
            AbstractPersistent persistent, List<E> properties, 
            AuditObjectType type) {
        // The parameter shadows the static field, so the class-qualified name is needed to reach
        // it. Later assignments to type in this method change only the parameter.
        PropertyTemplateAuditor.type = type;
        AuditAction auditAction = AuditAction.Edit;
        // id, name and type start out describing the owner but may be switched to the project
        // below. Once switched, they stay switched for every later property in the list.
        String id = persistent.getId().toString();
        String name = persistent.getName();
        String descriptionName = getDescriptionName(persistent);
        
        for (E property : properties) {
            // A WorkflowProperty implies the owner is a Workflow; if it is not, the cast throws
            // ClassCastException.
            if (property instanceof WorkflowProperty) {
                Workflow workflow = (Workflow) persistent;
                name = workflow.getProject().getName();
                id = String.valueOf(workflow.getProject().getId());
                type = AuditObjectType.Project;
            }
            
            // The snapshot holds each field's value from before editing, keyed by name: name,
            // label, description, userMayOverride, type, required, allowedValuesScript and value.
            // Each check below reads its own key.
            ObjectFieldState originalState = property.getOriginalState();
            
            // ObjectUtils.equals treats two nulls as equal, so a field that stays null adds no
            // record. The old value goes through String.valueOf, so an old null is recorded as the
            // text null.
            if (!ObjectUtils.equals(property.getName(), originalState.get("name"))) { //$NON-NLS-1$
                String fieldName = TranslateMessage.translate("NameLowercase");
                // auditParam joins the translated field name, the property's current name and the
                // owner description with '|'. For example, field label, property timeout and
                // description D give label|timeout|D.
                String auditParam = fieldName + "|" + property.getName() + "|" 
                        + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name,
                        message, String.valueOf(originalState.get("name")), property.getName()); //$NON-NLS-1$
                auditRecords.add(audit);
            }
            
            if (!ObjectUtils.equals(property.getLabel(), originalState.get("label"))) { //$NON-NLS-1$
                String fieldName = TranslateMessage.translate("LabelLowercase");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, 
                    message, String.valueOf(originalState.get("label")), property.getLabel()); //$NON-NLS-1$
                auditRecords.add(audit);
            }
            
            if (!ObjectUtils.equals(property.getDescription(), originalState.get("description"))) { //$NON-NLS-1$
                String fieldName = TranslateMessage.translate("DescriptionLowercase");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, 
                    message, String.valueOf(originalState.get("description")), property.getDescription()); //$NON-NLS-1$
                auditRecords.add(audit);
            }
            
            // Only workflow template and workflow properties carry a userMayOverride flag. For a
            // template property, only name switches to the template's name; for a workflow
            // property, both name and id move to the project.
            if (property instanceof WorkflowTemplateProperty || property instanceof WorkflowProperty) {
                WorkflowTemplateProperty workflowTemplateProp = null;
                WorkflowProperty workflowProp =  null;
                if (property instanceof WorkflowTemplateProperty) {
                    WorkflowTemplate template = ((WorkflowTemplate) persistent);
                    name = template.getName();
                    workflowTemplateProp = (WorkflowTemplateProperty) property;
                } else {
                    Workflow workflow = ((Workflow) persistent);
                    name = workflow.getProject().getName();
                    id = String.valueOf(workflow.getProject().getId());
                    workflowProp = (WorkflowProperty) property;
                }
                // Exactly one of the two locals is non-null here, set by the branch above.
                boolean userMayOverride = workflowTemplateProp != null ? workflowTemplateProp.isUserMayOverride(): workflowProp.isUserMayOverride();
                
                // user override
                if (!ObjectUtils.equals(userMayOverride, originalState.get("userMayOverride"))) { //$NON-NLS-1$
                    // userMayOverride is boxed for the comparison, so a snapshot holding
                    // Boolean.FALSE matches false, while a missing entry (null) never matches and
                    // always adds a record.
                    String fieldName = TranslateMessage.translate("PropertyFieldUserOverridableState");
                    String auditParam = fieldName + "|" + property.getName() + "|" 
                        + descriptionName;
                    String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                    AuditRecord audit = new AuditRecord(auditAction, type, id, name,
                        message, String.valueOf(originalState.get("userMayOverride")), //$NON-NLS-1$
                        String.valueOf(userMayOverride));
                    auditRecords.add(audit);
                }
            }
            
            // type
            if (!ObjectUtils.equals(property.getInterfaceType(), originalState.get("type"))) { //$NON-NLS-1$
                // Both the old and the new type are recorded by their getName text rather than as
                // enum objects.
                String fieldName = TranslateMessage.translate("PropertyDisplayTypeLowercase");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name, 
                    message, ((PropertyInterfaceTypeEnum) originalState.get("type")).getName(), //$NON-NLS-1$
                    property.getInterfaceType().getName());
                auditRecords.add(audit);
            }
            
            // allowed value list
            String oldAllowedValuesList = property.allowedValues.getOriginal().toString();
            // Allowed values are compared by list text, which includes order: changing [a, b] to
            // [b, a] adds a record with old text [a, b] and new text [b, a]. The old list comes
            // from the persistent list's own getOriginal, not from the snapshot.
            String allowedValuesList = property.allowedValues.toString();
            if (!ObjectUtils.equals(allowedValuesList, oldAllowedValuesList)) {
                new StringBuilder();
                String fieldName = TranslateMessage.translate("PropertyFieldAllowedValueList");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name,
                        message, oldAllowedValuesList, allowedValuesList);
                auditRecords.add(audit);
            }
            
            // allowed value script
            if (!ObjectUtils.equals(property.getAllowedValuesScript(),
                    originalState.get("allowedValuesScript"))) { //$NON-NLS-1$
                // The script is compared as plain text, so a change of whitespace alone also adds
                // a record.
                String fieldName = TranslateMessage.translate("PropertyFieldAllowedValueScript");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name,
                                message, 
                                String.valueOf(originalState.get("allowedValuesScript")), //$NON-NLS-1$
                                property.getAllowedValuesScript());
                auditRecords.add(audit);
            }
            
            // required
            if (!ObjectUtils.equals(property.isRequired(), originalState.get("required"))) { //$NON-NLS-1$
                // Compared boxed, like userMayOverride: a snapshot of Boolean.TRUE matches true.
                String fieldName = TranslateMessage.translate("PropertyFieldRequiredState");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name,
                        message, String.valueOf(originalState.get("required")), //$NON-NLS-1$
                        String.valueOf(property.isRequired()));
                auditRecords.add(audit);
            }
            
            // value
            if (!ObjectUtils.equals(property.getPropertyValue().getDisplayedValue(), 
                    originalState.get("value"))) { //$NON-NLS-1$
                // The current value is compared in its displayed form. When the property is secure
                // now, the old value is written as **** whatever the snapshot holds, so earlier
                // plain text is not copied into the record.
                String oldValue = property.isSecure() ? "****" : (String) originalState.get("value"); //$NON-NLS-1$ //$NON-NLS-2$
                String fieldName = TranslateMessage.translate("ValueLowercase");
                String auditParam = fieldName + "|" + property.getName() + "|" 
                    + descriptionName;
                String message = TranslateMessage.translate("EditedFieldOfPropertyOn", auditParam);
                AuditRecord audit = new AuditRecord(auditAction, type, id, name,
                        message, oldValue, property.getPropertyValue().getDisplayedValue());
                auditRecords.add(audit);
            }
            
        }
    }
    
    /**
     * Adds audit records for the given properties being created or deleted. 
     * 
     * @param auditRecords All standard auditing data list.
     * @param persistent The persistent object.
     * @param properties The set of properties.
     * @param action "Deleted" for deleted properties, otherwise they are audited as created.
     * @param type Template or subject and provides primarily info needed to audit log.
     */
    public void auditProperties(List<AuditRecord> auditRecords, AbstractPersistent persistent, 
            List<E> properties, String action, AuditObjectType type) {
        // Any action other than exactly Deleted, including null, is audited as a creation.
        AuditAction auditAction = AuditAction.Create;
        String messageKey = "PropertyAddedOn";
        
        if ("Deleted".equals(action)) { //$NON-NLS-1$
            auditAction = AuditAction.Delete;
            messageKey = "PropertyDeletedOn";
        }
        
        // As in auditModifiedProperties, a WorkflowProperty switches id, name and type to the
        // project for itself and for all properties after it.
        String id = persistent.getId().toString();
        String name = persistent.getName();
        String descriptionName = getDescriptionName(persistent);
        
        for (PropertyTemplate property : properties) {
            if (property instanceof WorkflowProperty) {
                Workflow workflow = (Workflow) persistent;
                name = workflow.getProject().getName();
                id = String.valueOf(workflow.getProject().getId());
                type = AuditObjectType.Project;
            }
            
            // The new value is the displayed form. The old value is read only when a snapshot
            // exists, so a property without original state gets a null old value; a secure one
            // with a snapshot gets ****.
            String value = property.getPropertyValue().getDisplayedValue();
            String oldValue = null;
            if (property.getOriginalState() != null) {
                oldValue = property.isSecure() ? "****" : (String) property.getOriginalState().get("value"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // The message parameter is the property name and the owner description joined by '|'.
            String message = TranslateMessage.translate(messageKey, property.getName() + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, 
                    id, name, message, oldValue, value);
            auditRecords.add(audit);
        }
   }
    
    
    /*
     * Get the description name for use in a message string that describes what auditing action
     * occurred.
     * 
     * @param persistent
     * @return String The message description name describing the persistent object.
     */
    private String getDescriptionName(AbstractPersistent persistent) {
        // The type checks run in order and the first match wins. An owner of none of the four
        // types yields an empty string, so messages then carry an empty description.
        StringBuilder sb = new StringBuilder();
        String message = ""; //$NON-NLS-1$
        
        if (persistent instanceof ProjectTemplate) {
            message = TranslateMessage.translate("TemplateObject", persistent.getName());
            sb.append(message);
        }
        else if (persistent instanceof WorkflowTemplate) {
            WorkflowTemplate workflowTemplate = ((WorkflowTemplate) persistent);
            
            // isOriginating picks the build-process phrase; otherwise the secondary-process phrase
            // is used.
            if (workflowTemplate.isOriginating()) {
                message = TranslateMessage.translate("BuildProcessTemplateObject", workflowTemplate.getName());
            } else {
                message = TranslateMessage.translate("SecondaryProcessTemplateObject", workflowTemplate.getName());
            }
            
            sb.append(message);
        }
        else if (persistent instanceof SourceConfigTemplate) {
           SourceConfigTemplate sourceTemplate = ((SourceConfigTemplate) persistent);
           message = TranslateMessage.translate("SourceConfigSourceTemplateObject", sourceTemplate.getName()); //$NON-NLS-1$
           sb.append(message);
        }
        else if (persistent instanceof Workflow) {
            Workflow workflow = ((Workflow) persistent);
            // For a workflow, the phrase depends on its template's isOriginating flag. The
            // parameter is the workflow name and the project name joined by '|'; for example,
            // workflow build and project core give build|core.
            if (workflow.getTemplate().isOriginating()) {
                message = TranslateMessage.translate("BuildProcessOnProject", workflow.getName() + "|" + workflow.getProject().getName());
            } else {
                message = TranslateMessage.translate("SecondaryProcessOnProject", workflow.getName() + "|" + workflow.getProject().getName());
            }
            sb.append(message);
        }
        
        return sb.toString();
    }
}

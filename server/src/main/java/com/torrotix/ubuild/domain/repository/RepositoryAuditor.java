/*
 * Builds audit records for repository changes. auditOnEdit compares the repository's current name
 * and description against the values captured in originalState, and emits one Edit record for each
 * field that differs. auditOnPropertyChange always emits a single record for a property value.
 * Each message is translated from a key and one pipe-joined parameter string that ends with the
 * repository's translated description name.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class RepositoryAuditor extends AbstractAuditor<Repository> {
    /**
     * Object type stamped on every record this auditor creates, and returned by getType.
     */
    private static final AuditObjectType type = AuditObjectType.Repository;
    
    
    @Override
    public List<AuditRecord> auditOnEdit(Repository persistent, ObjectFieldState originalState) {
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // ObjectUtils.equals treats two nulls as equal, so a name that stays null adds no record,
        // while null changing to "build" adds one.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            // The field label and the description name are passed as a single parameter string
            // joined by "|", with the field label first.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName+"|"+descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type,
                    id, name,
                    message,
                    String.valueOf(originalState.get("name")),
                    persistent.getName());
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName+"|"+descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type,
                    id, name,
                    message,
                    String.valueOf(originalState.get("description")),
                    persistent.getDescription());
            auditRecords.add(audit);
        }
        
        // Holds zero, one or two records: name first, then description, each only when that field
        // changed.
        return auditRecords;
    }
    
    @Override
    protected AuditObjectType getType(Repository persistent) {
        return type;
    }
    
    @Override
    protected String getDescriptionName(Repository persistent) {
        // Uses the repository's current name, so after a rename the records describe it by its new
        // name.
        return TranslateMessage.translate("RepositoryObject", persistent.getName());
    }
    
    /**
     * The caller supplies the old and new values and this method does not compare them, so a
     * record is built even when they are equal.
     */
    public AuditRecord auditOnPropertyChange(Repository persistent, PropValue propValue, String oldValue, String newValue) {
        String auditParam = propValue.getName()+"|"+getDescriptionName(persistent);
        String message = TranslateMessage.translate("PropertyEditedOn", auditParam);
        return new AuditRecord(AuditAction.Edit, type,
                getId(persistent),
                getName(persistent),
                message,
                (propValue.isSecure()) ? "****" : oldValue, (propValue.isSecure()) ? "****" : newValue);
    }

}

/*
 * Produces audit records for build configurations. auditOnEdit compares the current name,
 * description and inactive flag with the state captured before the edit and emits one Edit record
 * for each changed field. auditOnPropertyChange builds a single record for a property value
 * change. Messages come from translated templates whose argument joins the field name and the
 * object's translated description with a pipe.
 */
package com.torrotix.ubuild.domain.buildconfiguration;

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
import org.apache.log4j.Logger;

public class BuildConfigurationAuditor extends AbstractAuditor<BuildConfiguration> {

    private static final Logger log = Logger.getLogger(BuildConfigurationAuditor.class);
    private static final AuditObjectType type = AuditObjectType.BuildConfiguration;

    @Override
    public List<AuditRecord> auditOnEdit(BuildConfiguration persistent, ObjectFieldState originalState) {
        // Id, name and description are taken once from the current object, so every record shows
        // the new name even when the name itself changed.
        String id = getId(persistent);
        String name = getName(persistent);
        String descriptionName = getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        try {
            // ObjectUtils.equals treats two nulls as equal, so a field that stays null yields no
            // record.
            if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
                String fieldName = TranslateMessage.translate("NameLowercase");
                String message = TranslateMessage.translate("EditedFieldOf",
                        fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit,
                        type, id, name, message,
                        String.valueOf(originalState.get("name")),
                        String.valueOf(persistent.getName()));
                auditRecords.add(audit);
            }
            if (!ObjectUtils.equals(persistent.getDescription(), originalState.get("description"))) {
                String fieldName = TranslateMessage.translate("DescriptionLowercase");
                String message = TranslateMessage.translate("EditedFieldOf",
                        fieldName + "|" + descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit,
                        type, persistent.getId().toString(), persistent.getName(), message,
                        String.valueOf(originalState.get("description")),
                        String.valueOf(persistent.getDescription()));
                auditRecords.add(audit);
            }
            if (!ObjectUtils.equals(persistent.isInactive(), originalState.get("inactive"))) {
                String inactiveMsg = TranslateMessage.translate("Inactive");
                String activeMsg = TranslateMessage.translate("Active");
                // The stored flag is cast to Boolean and unboxed, and the record shows the
                // translated Active or Inactive words instead of true and false; deactivating a
                // configuration records Active before and Inactive after.
                String before = ((Boolean)originalState.get("inactive"))
                        ? inactiveMsg : activeMsg;
                String after = persistent.isInactive()
                        ? inactiveMsg : activeMsg;
                String message = TranslateMessage.translate("ChangedActiveStatusOf", descriptionName);
                AuditRecord audit = new AuditRecord(AuditAction.Edit,
                        type, id, name, message, before, after);
                auditRecords.add(audit);
            }
        }
        catch (Exception e) {
            // Any failure while building records is logged at debug level, and the records
            // collected so far are still returned.
            log.debug("Exception occurred while auditing Agent: ", e);
        }
        return auditRecords;
    }

    @Override
    protected String getId(BuildConfiguration persistent) {
        return persistent.getId().toString();
    }

    @Override
    protected String getName(BuildConfiguration persistent) {
        return persistent.getName();
    }

    @Override
    protected AuditObjectType getType(BuildConfiguration persistent) {
        return type;
    }

    @Override
    protected String getDescriptionName(BuildConfiguration persistent) {
        // The template receives the configuration's current name, so descriptions always follow
        // the name as it is now.
        String message = TranslateMessage.translate(
                "BuildConfigurationObject", persistent.getName());
        return message;
    }

    public AuditRecord auditOnPropertyChange(BuildConfiguration persistent,
                                                      PropValue propValue,
                                                      String oldValue, String newValue) {
        String message = TranslateMessage.translate(
                "ChangedObjectOn", propValue.getName() + "|" + getDescriptionName(persistent));
        // Old and new values of a secure property are replaced with four asterisks, so the record
        // holds no secret text; other values are recorded as given.
        return new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent),
                message,
                propValue.isSecure() ? "****" : oldValue, 
                propValue.isSecure() ? "****" : newValue);
    }

}

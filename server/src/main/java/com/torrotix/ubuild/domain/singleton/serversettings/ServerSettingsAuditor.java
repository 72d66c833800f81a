/*
 * Builds edit audit records for the server settings by comparing each tracked value on the edited
 * object with the value stored under its field name in the state captured before the edit. Each
 * changed value yields one AuditRecord holding a translated "EditedFieldOf" message, the old value
 * and the new value as strings, plus the id and name obtained from AbstractAuditor. getType and
 * getDescriptionName supply the fixed object type and the translated description that the records
 * and messages use. Unchanged values add nothing, so an edit that changes nothing returns an empty
 * list.
 */
package com.torrotix.ubuild.domain.singleton.serversettings;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ServerSettingsAuditor
extends AbstractAuditor<ServerSettings> {

    ////////////////////
    // Class Fields
    //
    private static final AuditObjectType type = AuditObjectType.ServerSettings;


    ////////////////////
    // Methods
    //

    @Override
    public
    List<AuditRecord> auditOnEdit(ServerSettings persistent, ObjectFieldState originalState) {
        // Id, name and description are computed once and shared by every record this call creates.
        String id = this.getId(persistent);
        String name = this.getName(persistent);
        String descriptionName = this.getDescriptionName(persistent);
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();

        // ObjectUtils.equals counts two nulls as equal; String.valueOf turns a missing original
        // value into the text "null" for the old value.
        if (!ObjectUtils.equals(persistent.getExternalUrl(), originalState.get("externalUrl"))) {
            String fieldName = TranslateMessage.translate("AuditingExternalURL");
            // The field label and description name are passed to the message as one "|"-joined
            // argument string.
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("externalUrl")),
                    persistent.getExternalUrl());
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getAgentExternalUrl(),
                originalState.get("agentExternalUrl"))) {
            String fieldName = TranslateMessage.translate("AuditingAgentExternalURL");
            String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("agentExternalUrl")),
                    persistent.getAgentExternalUrl());
            auditRecords.add(audit);
        }

        // The boolean getter is boxed for the comparison, so the stored original must be a
        // Boolean; a value of another type never compares equal and would always be recorded as a
        // change.
        if (!ObjectUtils.equals(persistent.isAllowDualSessions(), originalState.get("allowDualSessions"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityMultipleSessions");
            // From here on the field label is wrapped in single quotes, unlike the two URL entries
            // above.
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("allowDualSessions")),
                    String.valueOf(persistent.isAllowDualSessions()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.isAllowLoginCookie(), originalState.get("allowLoginCookie"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityLoginCookie");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("allowLoginCookie")),
                    String.valueOf(persistent.isAllowLoginCookie()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.isAllowAutoComplete(), originalState.get("allowAutoComplete"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityAutoComplete");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("allowAutoComplete")),
                    String.valueOf(persistent.isAllowAutoComplete()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.isAllowGuest(), originalState.get("allowGuest"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityGuest");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("allowGuest")),
                    String.valueOf(persistent.isAllowGuest()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.isShowingErrorTracesInUI(), originalState.get("showingErrorTracesInUI"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityErrorTrace");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("showingErrorTracesInUI")),
                    String.valueOf(persistent.isShowingErrorTracesInUI()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.isUniqueNamesAcrossAllAuthRealms(),
                originalState.get("uniqueNamesAcrossAllAuthRealms"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityUniqueNames");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("uniqueNamesAcrossAllAuthRealms")),
                    String.valueOf(persistent.isUniqueNamesAcrossAllAuthRealms()));
            auditRecords.add(audit);
        }

        // The new value is passed as returned by the getter, while the old one goes through
        // String.valueOf.
        if (!ObjectUtils.equals(persistent.getAllowedAddresses(), originalState.get("allowedAddresses"))) {
            String fieldName = TranslateMessage.translate("SettingsSecurityRepoAddresses");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("allowedAddresses")),
                    persistent.getAllowedAddresses());
            auditRecords.add(audit);
        }

        // The boxed getter value must be of the same class as the stored value; for example a Long
        // never equals an Integer, even when both hold 30.
        if (!ObjectUtils.equals(persistent.getRepositoryEventCacheTime(), originalState.get("repositoryEventCacheTime"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscTriggerCache");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("repositoryEventCacheTime")),
                    String.valueOf(persistent.getRepositoryEventCacheTime()));
            auditRecords.add(audit);
        }

        // The stored key holds the inverse flag, so the current value is negated before comparing.
        // Example: isBuildIfNoPriorSuccessfulBuilds true compares as false; a stored true differs,
        // giving old "false" and new "true".
        if (!ObjectUtils.equals(!persistent.isBuildIfNoPriorSuccessfulBuilds(),
                originalState.get("noBuildIfNoPriorSuccessfulBuilds"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscBuild");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            // The stored value is unboxed here, so it must be a non-null Boolean whenever this
            // branch runs.
            boolean oldValue = !(Boolean) originalState.get("noBuildIfNoPriorSuccessfulBuilds");
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(oldValue),
                    String.valueOf(persistent.isBuildIfNoPriorSuccessfulBuilds()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getCodestationDigestAlgorithm(), originalState.get("codestationDigestAlgorithm"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscDigestAlgorithm");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("codestationDigestAlgorithm")),
                    String.valueOf(persistent.getCodestationDigestAlgorithm()));
            auditRecords.add(audit);
        }

        // The raw number is not shown; 0 maps to the DetectAll label and any other value to the
        // DetectResolved label, both upper-cased.
        if (!ObjectUtils.equals(persistent.getDependencyConflictDetection(),
                originalState.get("dependencyConflictDetection"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscDependencyConflicts");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            String detectAllMsg = TranslateMessage.translate("DetectAll").toUpperCase();
            String detectResolvedMsg = TranslateMessage.translate("DetectResolved").toUpperCase();
            String newValue = (persistent.getDependencyConflictDetection() == 0 ? detectAllMsg : detectResolvedMsg);
            // The old value is not read from the original state; it is taken to be the other of
            // the two labels. Example: new value 0 gives new DetectAll and old DetectResolved.
            String oldValue = (newValue.equals(detectAllMsg) ? detectResolvedMsg : detectAllMsg);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, oldValue, newValue);
            auditRecords.add(audit);
        }

        // The state key "cascadePropertiesToDependencies" differs from the getter name; keys must
        // match the stored field names exactly.
        if (!ObjectUtils.equals(persistent.isCascadingPropertiesToDependencies(),
                originalState.get("cascadePropertiesToDependencies"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscCascade");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("cascadePropertiesToDependencies")),
                    String.valueOf(persistent.isCascadingPropertiesToDependencies()));
            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.getDefaultDependencyType(), originalState.get("defaultDependencyType"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscDefaultDependency");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("defaultDependencyType")),
                    String.valueOf(persistent.getDefaultDependencyType()));
            auditRecords.add(audit);
        }

        // This key keeps the "is" prefix, unlike the other boolean keys.
        if (!ObjectUtils.equals(persistent.isMergingManualBuildRequests(),
                originalState.get("isMergingManualBuildRequests"))) {
            String fieldName = TranslateMessage.translate("SettingsMiscMerge");
            String auditParam = "'" + fieldName + "'" + "|" + descriptionName;
            String message = TranslateMessage.translate("EditedFieldOf", auditParam);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, id, name,
                    message, String.valueOf(originalState.get("isMergingManualBuildRequests")),
                    String.valueOf(persistent.isMergingManualBuildRequests()));
            auditRecords.add(audit);
        }
        // Records follow the fixed order of the checks above, not the order in which the values
        // changed.
        return auditRecords;
    }

    /**
     * Always the same constant, whatever instance is passed.
     */
    @Override
    protected
    AuditObjectType getType(ServerSettings persistent) {
        return type;
    }

    @Override
    protected
    String getDescriptionName(ServerSettings persistent) {
        // A fixed translated description used in every message, independent of the instance.
        return TranslateMessage.translate("ServerSettingsLowercase");
    }

}

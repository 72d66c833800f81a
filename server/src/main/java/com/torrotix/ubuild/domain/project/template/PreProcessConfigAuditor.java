/*
 * Compares a PreProcessConfig's current values with the snapshot from getOriginalState. For each
 * field that differs, it appends one Edit audit record, tagged with the owning template's id and
 * name, to the given list. Each record carries a translated message naming the field and the
 * template, plus the old and new values as strings. Fields are checked in a fixed order, so
 * records appear in that order, and unchanged fields add nothing. Arrays are compared by their
 * printed form, the agent filter by name, and the pre-condition script by handle.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class PreProcessConfigAuditor {

    /**
     * Every record is filed under the project template object type.
     */
    private static final AuditObjectType type = AuditObjectType.ProjectTemplate;

    public void auditPreProcessConfig(List<AuditRecord> auditRecords, AbstractPersistent 
    persistent,
                    PreProcessConfig config) {
        // All records produced here use the Edit action.
        AuditAction auditAction = AuditAction.Edit;
        String id = persistent.getId().toString();
        String name = persistent.getName();

        // translated description of the owning template
        String descriptionName = getDescriptionName(persistent);

        // The snapshot is looked up by PreProcessConfig field names such as "quietPeriodTime" and
        // "labelValues".
        ObjectFieldState originalState = config.getOriginalState();

        String quietPeriodTime = config.getQuietPeriod();
        String oldQuietPeriodTime = (String) originalState.get("quietPeriodTime");
        // ObjectUtils.equals treats two nulls as equal, so a period that was and is null adds no
        // record.
        if (!ObjectUtils.equals(quietPeriodTime, oldQuietPeriodTime)) {
            String fieldName = TranslateMessage.translate("BuildPreProcessQuietPeriod");
            // The field name and the template description are joined with '|' and passed as one
            // argument to the message key; every field below builds its message the same way.
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message,
                            oldQuietPeriodTime, quietPeriodTime);
            auditRecords.add(audit);
        }

        String mergePeriodTime = config.getMergePeriod();
        String oldMergePeriodTime = (String) originalState.get("mergePeriodTime");
        if (!ObjectUtils.equals(mergePeriodTime, oldMergePeriodTime)) {
            String fieldName = TranslateMessage.translate("BuildPreProcessMergePeriodLowercase");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message,
                            oldMergePeriodTime, mergePeriodTime);
            auditRecords.add(audit);
        }
        
        String timeout = config.getTimeout();
        String oldTimeout = (String) originalState.get("timeout");
        if (!ObjectUtils.equals(timeout, oldTimeout)) {
            String fieldName = TranslateMessage.translate("Timeout");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message,
                            oldTimeout, timeout);
            auditRecords.add(audit);
        }

        // The current getter returns an empty array for null, and stringArrayToString prints null
        // as "[]", so null and empty compare equal and record nothing.
        String labels = stringArrayToString(config.getLabelValues());
        String[] labelArray = (String[]) originalState.get("labelValues");
        String oldLabels = stringArrayToString(labelArray);
        // Example: labels ["a"] before and ["a","b"] now compare as "[a]" against "[a, b]", giving
        // one record.
        if (!ObjectUtils.equals(labels, oldLabels)) {
            String fieldName = TranslateMessage.translate("BuildLifeLabels");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, oldLabels, 
                            labels);
            auditRecords.add(audit);
        }

        String stamps = stringArrayToString(config.getStampValues());
        String[] stampArray = (String[]) originalState.get("stampValues");
        String oldStamps = stringArrayToString(stampArray);
        if (!ObjectUtils.equals(stamps, oldStamps)) {
            String fieldName = TranslateMessage.translate("BuildLifeStamps");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, oldStamps,
                            stamps);
            auditRecords.add(audit);
        }

        AgentFilter oldAgentFilter = (AgentFilter) originalState.get("agentFilter");

        AgentFilter agentFilter = config.getAgentFilter();

        // Filters are compared only by name. Swapping in another filter with the same name adds no
        // record, and a missing filter counts as a null name.
        String oldAgentFilterName = (oldAgentFilter == null) ? null : oldAgentFilter.getName();
        String agentFilterName = (agentFilter == null) ? null : agentFilter.getName();
        if (!ObjectUtils.equals(agentFilterName, oldAgentFilterName)) {
            String fieldName = TranslateMessage.translate("AgentPoolLowercase");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message,
                            oldAgentFilterName, agentFilterName);
            auditRecords.add(audit);
        }

        String oldAgentProp = (String) originalState.get("agentProp");
        String agentProp = config.getAgentProp();

        if (!ObjectUtils.equals(agentProp, oldAgentProp)) {
            // The agent property uses the same translated field label as the filter, so both kinds
            // of change read as an agent pool edit.
            String fieldName = TranslateMessage.translate("AgentPoolLowercase");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message, oldAgentProp,
                            agentProp);
            auditRecords.add(audit);
        }

        // Boxed so it can be compared with the stored Object; String.valueOf prints an absent old
        // value as "null".
        Boolean shouldCleanup = config.getShouldCleanup();
        Object oldShouldCleanup = originalState.get("shouldCleanup");

        if (!ObjectUtils.equals(shouldCleanup, oldShouldCleanup)) {
            String propName = TranslateMessage.translate("BuildPreProcessShouldCleanupLowercase");
            String fieldName = TranslateMessage.translate("PropertyObjectProperty", "'" + propName 
                            + "'");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message,
                            String.valueOf(oldShouldCleanup), String.valueOf(shouldCleanup));
            auditRecords.add(audit);
        }

        Handle oldPreConditionScriptHandle = 
                        (Handle) originalState.get("preConditionScriptHandle");
        // Reads the handle field directly within the package, so no script is loaded unless the
        // handles differ.
        Handle preConditionScriptHandle = config.preConditionScriptHandle;

        if (!ObjectUtils.equals(preConditionScriptHandle, oldPreConditionScriptHandle)) {
            // Both handles are dereferenced only to turn them into script names for the record; a
            // null handle gives a null name.
            StepPreConditionScript oldPreConditionScript = (oldPreConditionScriptHandle == null) ? 
                            null : (StepPreConditionScript) oldPreConditionScriptHandle.dereference();
            StepPreConditionScript preConditionScript = preConditionScriptHandle == null ? null 
                            : (StepPreConditionScript) preConditionScriptHandle.dereference();
            
            String oldPreConditionScriptName = (oldPreConditionScript == null) ? null
                            : oldPreConditionScript.getName();
            String preConditionScriptName = (preConditionScript == null) ? null : 
                            preConditionScript.getName(); 

            String fieldName = TranslateMessage.translate("StepPreConditionScriptLowercase");
            String message = TranslateMessage.translate("BuildPreProcessEditedFieldOf", fieldName 
                            + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(auditAction, type, id, name, message,
                            oldPreConditionScriptName, preConditionScriptName);
            auditRecords.add(audit);
        }

    }

    private String getDescriptionName(AbstractPersistent template) {
        // Wraps the template's name in the "TemplateObject" message, used as the second half of
        // every message argument.
        return TranslateMessage.translate("TemplateObject", template.getName());
    }

    private String stringArrayToString(String[] array) {
        // A null array prints as "[]", the same as Arrays.toString of an empty array; ["x","y"]
        // gives "[x, y]".
        if (array == null) {
            return "[]";
        }
        else {
            return Arrays.toString(array);
        }
    }

}

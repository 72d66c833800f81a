/*
 * Builds audit records for edits to a step config by comparing its current fields against the
 * pre-edit snapshot in ObjectFieldState, looked up by field name. Each changed setting yields one
 * record, except the two preflight flags, which share one. Every record is filed under the owning
 * job config's id and name with the Workflow type. Its message is a translated text naming the
 * field and the step-on-job description. A separate entry point builds one record for a custom
 * property change and masks secure values. The job config must resolve, since id, name and
 * description all read through it.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class StepConfigAuditor
extends AbstractAuditor<StepConfig> {

    /**
     * Every record built here, including property changes, carries this type, and getType returns
     * it as well.
     */
    private static final AuditObjectType type = AuditObjectType.Workflow;
    
    /**
     * Returns an empty list when nothing compared differs. Records come out in a fixed order:
     * name, description, ignore failures, post-process script, pre-condition script, timeout,
     * active, preflight. Seq, job config, parallel flag and custom properties are not compared.
     */
    @Override
    public List<AuditRecord> auditOnEdit(StepConfig persistent, ObjectFieldState originalState) {
        List<AuditRecord> auditRecords = new ArrayList<AuditRecord>();
        
        // Computed once and reused in each message. It also reads the job config, so a step whose
        // job config resolves to null fails here before any comparison.
        String descriptionName = getDescriptionName(persistent);
        
        // The package-private fields are read directly because this auditor shares StepConfig's
        // package. ObjectUtils.equals treats two nulls as equal. A null original value is recorded
        // as the text "null" by String.valueOf.
        if (!ObjectUtils.equals(persistent.name, originalState.get("name"))) {
            String fieldName = TranslateMessage.translate("NameLowercase");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                    getName(persistent), message, 
                    String.valueOf(originalState.get("name")), 
                    persistent.name);
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.description, originalState.get("description"))) {
            String fieldName = TranslateMessage.translate("DescriptionLowercase");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                    getName(persistent), message, 
                    String.valueOf(originalState.get("description")), 
                    persistent.description);
            auditRecords.add(audit);
        }
        
        // The primitive is autoboxed to Boolean before comparing, so it matches only when the
        // snapshot holds a Boolean of the same value.
        if (!ObjectUtils.equals(persistent.ignoreMyFailures, originalState.get("ignoreMyFailures"))) {
            String fieldName = TranslateMessage.translate("SnippetStepIgnoreFailures");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                    getName(persistent), message, 
                    String.valueOf(originalState.get("ignoreMyFailures")), 
                    String.valueOf(persistent.ignoreMyFailures));
            auditRecords.add(audit);
        }
        
        // Handles are compared rather than resolved scripts, so a change is caught even if the
        // transient script was never loaded. Both sides are reported through getHandleName rather
        // than as raw handles.
        if (!ObjectUtils.equals(persistent.postProcessScriptHandle, originalState.get("postProcessScriptHandle"))) {
            String fieldName = TranslateMessage.translate("SnippetStepAdvancedPostProcessingScript");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            String oldName = getHandleName((Handle) originalState.get("postProcessScriptHandle"));
            String newName = getHandleName(persistent.postProcessScriptHandle);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                            getName(persistent), message, 
                            oldName, 
                            newName);
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.preConditionScriptHandle, originalState.get("preConditionScriptHandle"))) {
            String fieldName = TranslateMessage.translate("StepPreConditionScriptLowercase");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            String oldName = getHandleName((Handle) originalState.get("preConditionScriptHandle"));
            String newName = getHandleName(persistent.preConditionScriptHandle);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                            getName(persistent), message, 
                            oldName, 
                            newName);
            auditRecords.add(audit);
        }
        
        // The value is compared as a boxed Long and recorded as raw milliseconds; for example, a
        // one-minute timeout is written as "60000".
        if (!ObjectUtils.equals(persistent.timeout, originalState.get("timeout"))) {
            String fieldName = TranslateMessage.translate("Timeout");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                    getName(persistent), message, 
                    String.valueOf(originalState.get("timeout")), 
                    String.valueOf(persistent.timeout));
            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.active, originalState.get("active"))) {
            // The message key follows the new state. Going from true to false gives
            // "DeactivatedObject" with old "true" and new "false". Unlike the other fields, only
            // the description is passed, with no field name.
            String messageKey = persistent.isActive() ? "ActivatedObject" : "DeactivatedObject";
            String message = TranslateMessage.translate(messageKey, descriptionName);
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                    getName(persistent), message, 
                    String.valueOf(originalState.get("active")), 
                    String.valueOf(persistent.active));
            auditRecords.add(audit);
        }
        
        // A change to either flag, or to both, produces a single record whose old and new values
        // are the combined status texts.
        if (!ObjectUtils.equals(persistent.runInPreflight, originalState.get("runInPreflight")) ||
                !ObjectUtils.equals(persistent.runInPreflightOnly, originalState.get("runInPreflightOnly"))) {
            // The snapshot values are cast to Boolean and unboxed into boolean parameters, so both
            // keys must be present; a null would fail during unboxing.
            String oldStatus = getPreflightStatus((Boolean) originalState.get("runInPreflight"), (Boolean) originalState.get("runInPreflightOnly"));
            String newStatus = getPreflightStatus(persistent.runInPreflight, persistent.runInPreflightOnly);
            
            String fieldName = TranslateMessage.translate("SnippetStepRunInPreflight");
            String message = TranslateMessage.translate("EditedStepFieldOn", fieldName + "|" + descriptionName);
            
            AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent), 
                    getName(persistent), message, 
                    oldStatus, 
                    newStatus);
            auditRecords.add(audit);
        }
        
        return auditRecords;
    }
    
    /**
     * runInPreflightOnly takes precedence. (true, true) gives "run only in preflight", (true,
     * false) gives "run in preflight", and (false, false) gives "not run in preflight". These are
     * fixed English strings, not translated keys.
     */
    private String getPreflightStatus(boolean runInPreflight, boolean runInPreflightOnly) {
        String status;
        if (runInPreflightOnly) {
            status = "run only in preflight";
        }
        else if (runInPreflight) {
            status = "run in preflight";
        }
        else {
            status = "not run in preflight";
        }
        
        return status;
    }

    /**
     * The audit id belongs to the job config, not the step, so the step appears only in the
     * message text.
     */
    @Override
    protected String getId(StepConfig stepConfig) {
        return stepConfig.getJobConfig().getId().toString();
    }

    /**
     * Like the id, the recorded name is the job config's name, not the step's.
     */
    @Override
    protected String getName(StepConfig stepConfig) {
        return stepConfig.getJobConfig().getName();
    }

    /**
     * The step name and job name are joined with "|" into one argument. For example, step
     * "Compile" on job "Nightly" passes "Compile|Nightly" to the "StepOnJob" message.
     */
    @Override
    protected String getDescriptionName(StepConfig stepConfig) {
        JobConfig job = stepConfig.getJobConfig();
        String auditParam = stepConfig.getName() + "|" + job.getName();
        String message = TranslateMessage.translate("StepOnJob", auditParam);

        return message;
    }

    @Override
    protected AuditObjectType getType(StepConfig persistent) {
        return type;
    }

    /**
     * Not called from auditOnEdit. It builds one record for a changed property value, passing the
     * property name and step description as one "|"-joined argument. For a secure property, both
     * the old and new values are replaced with "****", so the real values are never written into
     * the record.
     */
    public AuditRecord auditOnPropertyChange(StepConfig persistent, PropValue propValue, String oldValue, String newValue) {
        String auditParam = propValue.getName() + "|" + getDescriptionName(persistent);
        String message = TranslateMessage.translate("ChangedObjectOn", auditParam);
        
        return new AuditRecord(AuditAction.Edit, type, getId(persistent), getName(persistent), 
                message, 
                propValue.isSecure() ? "****" : oldValue,
                propValue.isSecure() ? "****" : newValue);
    }
}

/*
 * Builds audit records for edits to a workflow node by comparing its current fields with
 * originalState, a snapshot keyed by field name. Each changed group of fields yields one Edit
 * record of type Workflow, identified by the owning workflow's id and name, with old and new
 * values rendered as text. Handles are shown by name through getHandleName. The three work-dir
 * fields and the three agent fields are each merged into one description, so changing several
 * fields in a group still gives a single record. Records are returned in a fixed order: name,
 * active state, job, precondition, working directory, agent.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.persistence.auditing.AbstractAuditor;
import com.torrotix.ubuild.persistence.auditing.AuditAction;
import com.torrotix.ubuild.persistence.auditing.AuditObjectType;
import com.torrotix.ubuild.persistence.auditing.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WorkflowDefinitionJobConfigAuditor extends
        AbstractAuditor<WorkflowDefinitionJobConfig> {
    /**
     * Every record is filed under the Workflow object type, so node edits appear in the owning
     * workflow's history.
     */
    private static final AuditObjectType type = AuditObjectType.Workflow;

    @Override
    public List<AuditRecord> auditOnEdit(WorkflowDefinitionJobConfig persistent, ObjectFieldState originalState) {
        final String descriptionName = getDescriptionName(persistent);

        final List<AuditRecord> auditRecords = new ArrayList<>();

        // The node's name is its job config's name, so switching the job can produce both this
        // name record and the job record below.
        if (!ObjectUtils.equals(persistent.getName(), originalState.get("name"))) {
            final String fieldName = TranslateMessage.translate("NameLowercase");
            final String message = TranslateMessage.translate("EditedFieldOf", fieldName + "|" + descriptionName);

            final AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent),
                    getName(persistent), message, String.valueOf(originalState.get("name")),
                    persistent.getName());

            auditRecords.add(audit);
        }
        
        // The primitive field is autoboxed before the comparison. The message reflects the new
        // state: "deactivated" when the node is now inactive, "activated" otherwise.
        if (!ObjectUtils.equals(persistent.inactive, originalState.get("inactive"))) {
            final String activatedMessage = TranslateMessage.translate("ActivatedObject", descriptionName);
            final String deactivatedMessage = TranslateMessage.translate("DeactivatedObject", descriptionName);
            
            // Both translations are built, and the current isInactive() value selects one.
            final String message = persistent.isInactive() ? deactivatedMessage : activatedMessage;

            final AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent),
                    getName(persistent), message, String.valueOf(originalState.get("inactive")),
                    String.valueOf(persistent.isInactive()));

            auditRecords.add(audit);
        }
        
        if (!ObjectUtils.equals(persistent.jobConfigHandle, originalState.get("jobConfigHandle"))) {
            final String fieldName = TranslateMessage.translate("JobLowercase");
            final String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
            
            // The snapshot stores the job config handle, and it is cast back to Handle so that the
            // old job can be named.
            final String oldJobName = getHandleName((Handle)originalState.get("jobConfigHandle"));
            final String newJobName = getHandleName(persistent.jobConfigHandle);

            final AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent),
                    getName(persistent), message, oldJobName, newJobName);

            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.preconditionScriptHandle, originalState.get("preconditionScriptHandle"))) {
            final String fieldName = TranslateMessage.translate("PreConditionLowercase");
            final String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);
            
            final String oldName = getHandleName((Handle)originalState.get("preconditionScriptHandle"));
            final String newName = getHandleName(persistent.preconditionScriptHandle);

            final AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent),
                    getName(persistent), message, oldName, newName);

            auditRecords.add(audit);
        }

        // Any change among parentWorkDir, sourceWorkDir and the script handle produces one record.
        // Its old and new values are built from all three fields.
        if (!ObjectUtils.equals(persistent.parentWorkDir, originalState.get("parentWorkDir"))
                || !ObjectUtils.equals(persistent.sourceWorkDir, originalState.get("sourceWorkDir"))
                || !ObjectUtils.equals(persistent.workDirScriptHandle, originalState.get("workDirScriptHandle"))) {
            final String fieldName = TranslateMessage.translate("LibraryWorkflowWorkingDirectorySetting");
            final String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);

            final String oldName = getWorkDirSettingDescription((Handle)originalState.get("workDirScriptHandle"),
                                                                (Boolean)originalState.get("parentWorkDir"),
                                                                (Boolean)originalState.get("sourceWorkDir"));

            final String newName = getWorkDirSettingDescription(persistent.workDirScriptHandle,
                                                                persistent.parentWorkDir,
                                                                persistent.sourceWorkDir);

            final AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent),
                                                      getName(persistent), message, oldName,
                                                      newName);

            auditRecords.add(audit);
        }

        if (!ObjectUtils.equals(persistent.agentless, originalState.get("agentless"))
                || !ObjectUtils.equals(persistent.jobAgentFilter, originalState.get("jobAgentFilter"))
                || !ObjectUtils.equals(persistent.agentProp, originalState.get("agentProp"))) {
            final String fieldName = TranslateMessage.translate("LibraryWorkflowAgentSetting");
            final String message = TranslateMessage.translate("ChangedFieldOf", fieldName + "|" + descriptionName);

            final String oldName = getAgentSettingDescription((AgentFilter)originalState.get("jobAgentFilter"),
                                                              (String)originalState.get("agentProp"),
                                                              (Boolean)originalState.get("agentless"));

            final String newName = getAgentSettingDescription(persistent.jobAgentFilter,
                                                              persistent.agentProp,
                                                              persistent.agentless);

            final AuditRecord audit = new AuditRecord(AuditAction.Edit, type, getId(persistent),
                                                      getName(persistent), message, oldName,
                                                      newName);

            auditRecords.add(audit);
        }
        return auditRecords;
    }

    /**
     * Precedence is: script handle, then parent work dir, then source work dir, then the
     * translated "none" text. For example, no handle with parent true and source true yields the
     * parent description. A null Boolean, such as a key missing from the snapshot, counts as
     * false.
     */
    private String getWorkDirSettingDescription(Handle workDirScriptHandle, Boolean parentWorkDir,
            Boolean sourceWorkDir) {
        StringBuilder sb = new StringBuilder();
        String description = TranslateMessage.translate("NoneLowercaseInBrackets");

        if (workDirScriptHandle != null) {
            description = getHandleName(workDirScriptHandle);
        }
        else if (parentWorkDir != null && parentWorkDir) {
            description = TranslateMessage.translate("LibraryWorkflowWorkingDirectoryUseParentWorkDir");
        }
        else if (sourceWorkDir != null && sourceWorkDir) {
            description = TranslateMessage.translate("LibraryWorkflowWorkingDirectoryUseSourceWorkDir");
        }

        sb.append(description);
        return sb.toString();
    }

    /**
     * Precedence is: agentless, then the filter's name, then the property text, then "none". For
     * example, agentless false, filter null and agentProp "os" yields "os". A null agentless
     * counts as false.
     */
    private String getAgentSettingDescription(AgentFilter agentFilter, String agentProp,
            Boolean agentless) {
        StringBuilder sb = new StringBuilder();
        String description = TranslateMessage.translate("NoneLowercaseInBrackets");

        if (agentless != null && agentless) {
            description = TranslateMessage.translate("NoAgent");
        }
        else if (agentFilter != null) {
            description = agentFilter.getName();
        }
        else if (agentProp != null) {
            description = agentProp;
        }

        sb.append(description);
        return sb.toString();
    }

    @Override
    protected String getId(WorkflowDefinitionJobConfig node) {
        // Records are keyed by the owning workflow's id and name rather than the node's own, which
        // ties them to the workflow.
        return node.getWorkflowDefinition().getId().toString();
    }

    @Override
    protected String getName(WorkflowDefinitionJobConfig node) {
        return node.getWorkflowDefinition().getName();
    }

    @Override
    protected String getDescriptionName(WorkflowDefinitionJobConfig node) {
        final JobConfig job = node.getJobConfig();
        final WorkflowDefinition workflow = node.getWorkflowDefinition();

        // The job name and the workflow name are joined with "|", the same separator the edit
        // messages above use when passing two values to a translation.
        String auditParam = job.getName() + "|" + workflow.getName();

        final String message = TranslateMessage.translate("WorkflowNodeUsingJobOnWorkflow", auditParam);

        return message;
    }

    @Override
    protected AuditObjectType getType(WorkflowDefinitionJobConfig persistent) {
        return type;
    }
}

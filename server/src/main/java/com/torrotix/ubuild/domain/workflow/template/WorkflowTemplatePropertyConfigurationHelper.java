/*
 * Adapts one WorkflowTemplate to PropertyTemplateConfigurationHelper. Property lookups read from
 * the wrapped template. The two addContextToHelper hooks give scripted and job-execution property
 * helpers the project and workflow returned by ProjectLookup and WorkflowLookup at the moment the
 * hook runs.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.property.PropertyTemplateConfigurationHelper;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;

import java.util.ArrayList;
import java.util.List;

public class WorkflowTemplatePropertyConfigurationHelper extends
        PropertyTemplateConfigurationHelper {
    /**
     * The template is set once and never checked for null, so a null argument only fails on the
     * first lookup.
     */
    private final WorkflowTemplate workflowTemplate;

    /*
     * Public API
     */

    public WorkflowTemplatePropertyConfigurationHelper(
            WorkflowTemplate workflowTemplate) {
        this.workflowTemplate = workflowTemplate;
    }

    @Override
    public List<PropertyTemplate> getPropertyTemplates() {
        // Returning a new ArrayList means a caller who adds or removes entries changes only the
        // copy, not the template's own list.
        return new ArrayList<PropertyTemplate>(workflowTemplate
                .getPropertyList());
    }

    @Override
    public PropertyTemplate getPropertyTemplate(String name) {
        return workflowTemplate.getProperty(name);
    }

    /*
     * Template Method
     */

    @Override
    protected void addContextToHelper(ScriptedWorkflowPropertyHelper helper) {
        // Project and workflow are read at call time, so the helper gets whatever the lookups
        // return when the base class calls this hook.
        helper.setProject(ProjectLookup.getCurrent());
        helper.setWorkflow(WorkflowLookup.getCurrent());
    }

    @Override
    protected void addContextToHelper(JobExecutionWorkflowPropertyHelper helper) {
        helper.setProject(ProjectLookup.getCurrent());
        helper.setWorkflow(WorkflowLookup.getCurrent());
    }
}

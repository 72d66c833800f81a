/*
 * Gives PropertyTemplateConfigurationHelper the property templates of one SourceConfigTemplate. It
 * also gives workflow property helpers the project that ProjectLookup reports as current at the
 * time of the call.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.property.PropertyTemplateConfigurationHelper;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;

import java.util.ArrayList;
import java.util.List;

public class SourceConfigTemplatePropertyConfigurationHelper extends
        PropertyTemplateConfigurationHelper {

    private final SourceConfigTemplate sourceConfigTemplate;
    
    public SourceConfigTemplatePropertyConfigurationHelper(
            SourceConfigTemplate sourceConfigTemplate) {

        this.sourceConfigTemplate = sourceConfigTemplate;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyConfigurationHelper
     *          #getPropertyTemplates()
     */
    @Override
    public List<PropertyTemplate> getPropertyTemplates() {
        // Copies the template's property list into a new ArrayList, so callers can add or remove
        // entries without changing the template's own list. The property objects themselves are
        // shared, not copied.
        return new ArrayList<PropertyTemplate>(
                this.sourceConfigTemplate.getPropertyList());
    }


    /**
     * @see com.torrotix.ubuild.domain.property.PropertyConfigurationHelper
     *          #getPropertyTemplate(java.lang.String)
     */
    @Override
    public PropertyTemplate getPropertyTemplate(String name) {
        return this.sourceConfigTemplate.getProperty(name);
    }


    @Override
    protected void addContextToHelper(ScriptedWorkflowPropertyHelper helper) {
        // Both overloads set the same context, the current project, on whichever helper type the
        // base class passes in.
        helper.setProject(ProjectLookup.getCurrent());
    }

    @Override
    protected void addContextToHelper(JobExecutionWorkflowPropertyHelper helper) {
        helper.setProject(ProjectLookup.getCurrent());
    }
}

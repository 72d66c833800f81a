/*
 * Plugs a ProjectTemplate into the PropertyTemplateConfigurationHelper base. Property lookups are
 * answered from the template, and scripted and job-execution workflow property helpers get their
 * project from ProjectLookup.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.property.PropertyTemplateConfigurationHelper;
import com.torrotix.ubuild.domain.workflow.JobExecutionWorkflowPropertyHelper;
import com.torrotix.ubuild.domain.workflow.ScriptedWorkflowPropertyHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.ProjectLookup;

import java.util.ArrayList;
import java.util.List;

public class ProjectTemplatePropertyConfigurationHelper
extends PropertyTemplateConfigurationHelper {
    private final ProjectTemplate projectTemplate;

    public ProjectTemplatePropertyConfigurationHelper(final ProjectTemplate projectTemplate) {
        this.projectTemplate = projectTemplate;
    }

    @Override
    public List<PropertyTemplate> getPropertyTemplates() {
        // Returns a new ArrayList, so adding or removing entries in the result does not change the
        // template's own list.
        return new ArrayList<PropertyTemplate>(projectTemplate.getPropertyList());
    }

    @Override
    public PropertyTemplate getPropertyTemplate(String name) {
        return projectTemplate.getProperty(name);
    }

    @Override
    protected void addContextToHelper(final ScriptedWorkflowPropertyHelper helper) {
        // The project comes from ProjectLookup.getCurrent() at call time, not from
        // projectTemplate, so the helper sees whichever project is current then.
        helper.setProject(ProjectLookup.getCurrent());
    }

    @Override
    protected void addContextToHelper(final JobExecutionWorkflowPropertyHelper helper) {
        helper.setProject(ProjectLookup.getCurrent());
    }
}

package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.project.Project;

/**
 * 
 * A convenience factory to construct the helper for dynamic property requests.
 *
 */
public class DynamicWorkflowPropertyHelperFactory {

    public DynamicWorkflowPropertyHelperFactory() {
    }

    /**
     * Creates a specific dynamic property helper for the given property
     * @param property		property to create a helper for
     * @param project		associated project
     * @param workflow		associated workflow
     * @param environment	associated agent pool
     * @param buildlife		associated build life
     * @return	associated helper
     */
    public DynamicWorkflowPropertyHelper create(ProcessLevelPropertyTemplate property,
                                                Project project,
                                                Workflow workflow,
                                                AgentPool environment,
                                                BuildLife buildlife) {
        DynamicWorkflowPropertyHelper result = null;
        // Scripted is checked first, so a property flagged as both gets the scripted helper.
        if (property.isScriptedValue()) {
            result = new ScriptedWorkflowPropertyHelper();
        }
        else if (property.isJobExecutionValue()) {
            result = new JobExecutionWorkflowPropertyHelper();
        }
        // determineValue reads the property directly, so it must be set here before the helper is
        // used.
        result.setProperty(property);
        result.setBuildLife(buildlife);
        result.setProject(project);
        result.setWorkflow(workflow);
        return result;
    }
}

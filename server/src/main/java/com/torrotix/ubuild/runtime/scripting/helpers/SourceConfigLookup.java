package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.LookupContext;

import java.util.List;

/**
 * Finds source configs for the current script context, or for a given job trace, workflow case or
 * build life. Each lookup returns null when its input or context is missing.
 */
public class SourceConfigLookup {
    /**
     * A shared stateless instance that backs the static get overloads.
     */
    private static final SourceConfigLookup instance = new SourceConfigLookup();

    /**
     * Gets the current SourceConfig. For example if called from an executing
     * step this could be the selected SourceConfig for the executing job step.
     */
    public static SourceConfig getCurrent() {
        // Returns null when no LookupContext is active.
        SourceConfig sourceConfig = null;    
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            sourceConfig = context.getSourceConfig();
        }
        return sourceConfig;
    }

    public static List<SourceConfig> getAllCurrent() {
        // Null means nothing was found. The current workflow is tried first, then the current
        // build request.
        List<SourceConfig> result = null;

        // try getting it from the current workflow during scheduling
        Workflow workflow = WorkflowLookup.getCurrent();
        if (workflow != null) {
            if (workflow.getBuildProfile() != null) {
                result = workflow.getBuildProfile().getSourceConfigs();
            }
            // During scheduling, stuff is tied to the BuildProfile, but then
            // if the WorkflowCase goes over this line into execution, the 
            // stuff is tied to the BuildLife's BuildProfile, which is a copy
            // of the original WorkflowCase BuildProfile.
            else {
                BuildLife buildLife = BuildLifeLookup.getCurrent();
                if (buildLife != null) {
                    result = buildLife.getProfile().getSourceConfigs();
                }
            }
        }

        // try getting it from the current build request during scheduling
        if (result == null) {
            BuildRequest buildRequest = BuildRequestLookup.getCurrent();
            if (buildRequest != null) {
                BuildProfile buildProfile = buildRequest.getBuildProfile();
                if (buildProfile != null) {
                    result = buildProfile.getSourceConfigs();
                }
            }
        }

        return result;
    }

    public static List<SourceConfig> get(JobTrace jobTrace) {
        // Because we might need to walk up some WorkflowDefinition stuff to get
        // to the BuildLife's build profile. So we'll keep the cross-domain logic
        // separate with an instance (singleton).
        return instance.getFromJobTrace(jobTrace);
    }
    
    public static List<SourceConfig> get(WorkflowCase workflowCase) {
        return instance.getFromWorkflowCase(workflowCase);   
    }
    
    public static List<SourceConfig> get(BuildLife buildLife) {
        return instance.getFromBuildLife(buildLife);
    }

    /**
     * A workflow-definition job trace is resolved through its workflow case's build life. Any
     * other job trace uses its own build profile, and gives null when it has none.
     */
    public List<SourceConfig> getFromJobTrace(JobTrace jobTrace) {
        List<SourceConfig> sourceConfigList = null;
        if (jobTrace != null) {
            // if the JobTrace is a WorkflowDefinitionJobTrace
            if (jobTrace instanceof WorkflowDefinitionJobTrace) {
                WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
                WorkflowCase workflowCase = wdJobTrace.getWorkflowCase();
                sourceConfigList = getFromWorkflowCase(workflowCase);
            }
            // Otherwise, use the JobTrace's own build profile.
            else {
                BuildProfile buildProfile = jobTrace.getBuildProfile();
                if (buildProfile != null) {
                    sourceConfigList = buildProfile.getSourceConfigs();
                }
            }
        }
        return sourceConfigList;
    }

    public List<SourceConfig> getFromWorkflowCase(WorkflowCase workflowCase) {
        List<SourceConfig> sourceConfigList = null;
        if (workflowCase != null) {
            // A workflow case without a build life gives null.
            BuildLife buildLife = workflowCase.getBuildLife();
            sourceConfigList = getFromBuildLife(buildLife);
        }
        return sourceConfigList;
    }

    public List<SourceConfig> getFromBuildLife(BuildLife buildLife) {
        List<SourceConfig> sourceConfigList = null;
        if (buildLife != null) {
            BuildProfile buildProfile = buildLife.getProfile();
            sourceConfigList = buildProfile.getSourceConfigs();
        }
        return sourceConfigList;
    }
}

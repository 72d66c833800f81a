/*
 * Creates a workflow run for a job configuration and returns the new workflow's UUID.
 * createWorkflowTrace first checks that the case's workflow definition accepts the job config. It
 * then builds an activity graph from the case's build request and run mode plus the given agent
 * filter and work directory, and builds properties from the case with no execution parameters. It
 * passes both to the workflow runtime. The collaborators are either injected or, through the
 * no-argument constructor, created directly with the runtime taken from the service registry.
 */
package com.torrotix.ubuild.workflow;

import com.google.inject.Inject;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;

import java.util.Properties;
import java.util.UUID;

public class WorkflowJobConfigExtension {

    //*************************************************************************
    // VARS
    //*************************************************************************

    private final ActivityGraphFactory activityGraphFactory;
    private final WorkflowPropertiesFactory propsFactory;
    private final WorkflowRuntime workflowRuntime;

    //*************************************************************************
    // CONSTRUCTORS
    //*************************************************************************

    public WorkflowJobConfigExtension() {
        // Without injection, the runtime comes from the service registry; this assumes the
        // registry holds a WorkflowRuntime there.
        this(new ActivityGraphFactory(),
            new WorkflowPropertiesFactory(),
            ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class));
    }

    /**
     * Both constructors end here, so the three final collaborators are set exactly once; each is
     * first passed to Check.nonNull with a label naming it.
     */
    @Inject
    protected WorkflowJobConfigExtension(
            ActivityGraphFactory activityGraphFactory,
            WorkflowPropertiesFactory propsFactory,
            WorkflowRuntime workflowRuntime) {

        Check.nonNull(activityGraphFactory, "ActivityGraphFactory");
        Check.nonNull(propsFactory, "WorkflowPropertiesFactory");
        Check.nonNull(workflowRuntime, "WorkflowRuntime");

        this.activityGraphFactory = activityGraphFactory;
        this.propsFactory = propsFactory;
        this.workflowRuntime = workflowRuntime;
    }

    //*************************************************************************
    // METHODS
    //*************************************************************************

    public UUID createWorkflowTrace(
            String name,
            WorkflowCase workflowCase,
            JobConfig jobConfig,
        AgentFilter agentFilter,
        String workDir) throws Exception {
        // agentFilter and workDir are not checked here and go unchanged into the graph factory, so
        // any handling of null for them is left to that factory.
        Check.nonNull(name, "job name");
        Check.nonNull(workflowCase, "workflow");
        Check.nonNull(jobConfig, "job config");

        // Validation runs before the graph is built, so a job config the workflow definition
        // rejects throws before any graph or workflow exists.
        validateJobConfig(workflowCase, jobConfig);

        BuildRequest buildRequest = workflowCase.getRequest();
        ActivityGraph activityGraph = activityGraphFactory.createWorkflowJobConfigActivityGraph(
                name,
                buildRequest, 
                jobConfig, 
                workflowCase.getRunMode(),
                agentFilter,
                workDir);

        // Passing null parameters means the properties carry only the case id, the workflow id
        // and, if present, the build-life id, with none of the recover, reschedule or restart
        // keys.
        Properties props = propsFactory.createWorkflowProperties(workflowCase, null);

        // This assumes the value from get() on the createWorkflow result is a UUID.
        UUID workflowID = workflowRuntime.createWorkflow(activityGraph, props).get();

        return workflowID;
    }

    /**
     * Protected, so a subclass can replace the acceptance check; the rule itself belongs to
     * WorkflowDefinition.isJobConfigAcceptable, and the message only reports it as a same-project
     * requirement.
     */
    protected void validateJobConfig(WorkflowCase workflowCase, JobConfig jobConfig) throws Exception {
        Workflow workflow = workflowCase.getWorkflow();
        WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
        if (!workflowDef.isJobConfigAcceptable(jobConfig)) {
            throw new Exception("Project job configuration must be from the "
                    + "same project as the workflow.");
        }
    }
}

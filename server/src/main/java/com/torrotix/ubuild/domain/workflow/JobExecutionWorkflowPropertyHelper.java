/*
 * Computes a workflow property's value by running a configured job and reading back the property
 * that job sets on its trace. Each of the three getters checks the property's interface type,
 * calls executeAndWait with a 30000 ms timeout, and then shapes the returned string as text, a
 * list or a boolean. executeAndWait stores and commits a new job trace, builds and creates a
 * workflow for the job, attaches listeners, starts it and blocks for completion. It then reloads
 * the trace and requires a SUCCESS status.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.InMemoryCleanupWorkflowEventListener;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.workflow.ServiceRegistryWorkflowRuntimeLookup;
import com.torrotix.ubuild.workflow.ActivityGraphFactory;

import java.util.UUID;

public class JobExecutionWorkflowPropertyHelper extends DynamicWorkflowPropertyHelper {

    @Override
    public String getTextValue() throws Exception {
        // Only TEXT, TEXT_AREA and TEXT_SECURE properties can be read as one string, and any other
        // type is rejected before a job is started.
        if (!WorkflowPropertyTypeEnum.TEXT.equals(getProperty().getInterfaceType())
                && !WorkflowPropertyTypeEnum.TEXT_AREA.equals(getProperty().getInterfaceType())
                    && !WorkflowPropertyTypeEnum.TEXT_SECURE.equals(getProperty().getInterfaceType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a String array from the value script. It must be one of type: "
                                               + WorkflowPropertyTypeEnum.TEXT + ", "
                                               + WorkflowPropertyTypeEnum.TEXT_AREA + " or "
                                               + WorkflowPropertyTypeEnum.TEXT_SECURE);
        } else {
            JobTrace jobTrace = executeAndWait(30000L);
            if (jobTrace == null) {
                throw new Exception("Workflow Property job execution for property '" + getProperty().getName() + "' did not find the job");
            }

            // The job reports its result as a trace property with the same name as this workflow
            // property, so a missing value is an error rather than an empty result.
            String result = jobTrace.getProperty(getProperty().getName());
            if (result == null) {
                throw new Exception("Workflow Property job execution for property '" + getProperty().getName()
                                    + "' did not set the property value on the job: " + jobTrace.getId());
            }
            return result;
        }
    }

    @Override
    public String[] getTextValues() throws Exception {
        if (!WorkflowPropertyTypeEnum.MULTI_SELECT.equals(getProperty().getInterfaceType())
                && !WorkflowPropertyTypeEnum.SELECT.equals(getProperty().getInterfaceType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a String from the value script. It must be one of type: "
                                               + WorkflowPropertyTypeEnum.MULTI_SELECT + " or "
                                               + WorkflowPropertyTypeEnum.SELECT);
        } else {
            JobTrace jobTrace = executeAndWait(30000L);
            if (jobTrace == null) {
                throw new Exception("Workflow Property job execution for property '" + getProperty().getName() + "' did not find the job");
            }

            String result = jobTrace.getProperty(getProperty().getName());
            if (result == null) {
                throw new Exception("Workflow Property job execution for property '" + getProperty().getName()
                                    + "' did not set the property value on the job: " + jobTrace.getId());
            }
            // The value is a comma-separated list. For example "a,b,c" gives three entries, a
            // value with no comma gives one entry, and split drops trailing empty strings, so
            // "a,b," gives two.
            return result.split(",");
        }
    }

    @Override
    public Boolean getBooleanValue() throws Exception {
        if (!WorkflowPropertyTypeEnum.CHECKBOX.equals(getProperty().getInterfaceType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a Booolean from the value script. It must be one of type: "
                                               + WorkflowPropertyTypeEnum.CHECKBOX);
        } else {
            JobTrace jobTrace = executeAndWait(30000L);
            if (jobTrace == null) {
                throw new Exception("Workflow Property job execution for property '" + getProperty().getName() + "' did not find the job");
            }

            String result = jobTrace.getProperty(getProperty().getName());
            if (result == null) {
                throw new Exception("Workflow Property job execution for property '" + getProperty().getName()
                                    + "' did not set the property value on the job: " + jobTrace.getId());
            }

            // Boolean.valueOf gives true only for "true" in any letter case, so other text such as
            // "yes" or "1" becomes false instead of failing.
            return Boolean.valueOf(result);
        }
    }

    protected JobTrace executeAndWait(long timeout) throws Exception {
        UnitOfWork uow = UnitOfWork.getCurrent();
        if (!getProperty().isJobExecutionValue()) {
            throw new Exception("Property '" + getProperty().getName() + "' is not a job execution property");
        }

        AgentFilter agentFilter = getProperty().getJobExecutionAgentFilter();
        JobConfig jobConfig = getProperty().getJobExecutionJobConfig();

        Handle projectHandle = Handle.valueOf(getProject());
        UBuildUser currentUser = uow.getUser();
        JobTrace jobTrace =
            new VanillaJobTrace(null, null, projectHandle, Handle.valueOf(currentUser), RequestSourceEnum.Manual,
                "Workflow Property Job Execution - " + jobConfig.getName());
        // The trace is stored and the unit of work committed before the activity graph that
        // references the trace is built and the workflow is created.
        jobTrace.store();

        uow.commit();

        ActivityGraphFactory activityGraphFactory = new ActivityGraphFactory();
        ActivityGraph activityGraph =
            activityGraphFactory.createJobExecutionWorkflowPropertyActivityGraph(jobConfig, jobTrace, getBuildLife(), agentFilter);

        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        // createWorkflow returns a future, and get() blocks until the new workflow's id is
        // available.
        UUID workflowTraceId = workflowRuntime.createWorkflow(activityGraph, null).get();

        // Listen for the events of the property job execution workflow.
        WorkflowPropertyJobExecutionWorkflowEventListener listener = new WorkflowPropertyJobExecutionWorkflowEventListener(workflowTraceId);
        workflowRuntime.addWorkflowEventListener(workflowTraceId, listener);

        // Clean up the in-memory workflow state once the workflow is done.
        ServiceRegistryWorkflowRuntimeLookup runtimeLookup = new ServiceRegistryWorkflowRuntimeLookup();
        InMemoryCleanupWorkflowEventListener cleanupListener = new InMemoryCleanupWorkflowEventListener(runtimeLookup, activityGraph);
        workflowRuntime.addWorkflowEventListener(workflowTraceId, cleanupListener);

        WorkflowPropertyJobExecutionCompleteEventListener eventListener =
            new WorkflowPropertyJobExecutionCompleteEventListener(workflowTraceId);
        // The completion listener is registered before startWorkflow, so a completion event raised
        // during or right after the start can still reach it.
        EventService.getInstance().registerEventListener(eventListener);

        try {
            workflowRuntime.startWorkflow(workflowTraceId);

            eventListener.waitForCompletion(timeout);
        }
        finally {
            // The listener is removed whether the wait returns or startWorkflow or the wait
            // throws, so listeners do not pile up on the event service.
            EventService.getInstance().removeEventListener(eventListener);
        }

        // The trace is reloaded under lock to read the status written during the run, which the
        // local object created before the run does not hold.
        jobTrace = uow.lockAndReload(jobTrace);
        // Any status other than SUCCESS fails the evaluation, so the getters read properties only
        // from a successful job.
        if (JobStatusEnum.SUCCESS != jobTrace.getStatus()) {
            throw new Exception("Job failed to create a value for property '" + getProperty().getName() + "'.");
        }

        return jobTrace;
    }
}

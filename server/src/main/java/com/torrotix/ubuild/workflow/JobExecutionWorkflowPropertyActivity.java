/*
 * Starts a job whose trace already exists. It copies every property set on this activity onto that
 * job trace, stores and commits it, and records the trace id in the workflow context. It then
 * either runs the first step at once or asks for an agent first. An agent selector from the
 * factory decides which: with none, the first step executes directly and its status is returned.
 * With one, a resource request is built from it and handed to acquireAgent, and the activity
 * reports EXECUTING.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.jobs.AgentSelector;

import java.util.HashMap;
import java.util.Map;

public class JobExecutionWorkflowPropertyActivity
extends JobTraceActivity {
    private static final long serialVersionUID = 1L;
    private final JobConfig jobConfig;
    private final AgentFilter agentFilter;
    private final AgentSelectorFactory agentSelectorFactory;
    private final Long jobTraceId;

    public JobExecutionWorkflowPropertyActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory, AgentResourceRequestFactory agentResourceRequestFactory, JobConfig jobConfig, Long jobTraceId, AgentFilter agentFilter, AgentSelectorFactory agentSelectorFactory) {
        super(name, contextFactory, agentResourceRequestFactory);
        this.jobConfig = jobConfig;
        this.jobTraceId = jobTraceId;
        this.agentFilter = agentFilter;
        this.agentSelectorFactory = agentSelectorFactory;
    }

    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus executionStatus = null;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            JobTraceFactory factory = JobTraceFactory.getBaseInstance();
            JobTrace jobTrace = factory.restore(this.jobTraceId);
            for (String propertyName : this.getPropertyNames()) {
                String propertyValue = this.getProperty(propertyName);
                jobTrace.setProperty(propertyName, propertyValue);
            }
            // Committed before agent selection, so the copied properties stay stored even if
            // selecting or acquiring an agent throws afterwards.
            jobTrace.store();
            uow.commit();
            workflowContext.setJobTraceId(jobTrace.getId());
            HashMap<String, Object> filterContext = new HashMap<String, Object>();
            // The filter sees the JobConfig object held by this activity, under the same
            // "jobConfig" key that JobConfigActivity uses.
            filterContext.put("jobConfig", this.jobConfig);
            AgentSelector agentSelector = this.getAgentSelectorFactory().getAgentSelectorForJob(jobTrace.getName(), this.getAgentFilter(), filterContext, jobTrace);
            // With no selector there is nothing to acquire, so the job proceeds straight to its
            // first step within this call.
            if (agentSelector == null) {
                executionStatus = this.executeFirstStep(workflowContext, jobTrace);
            } else {
                ResourceRequest resourceRequest = this.getAgentResourceRequestFactory().createResourceRequest(workflowContext, agentSelector, null);
                this.acquireAgent(workflowContext, resourceRequest, jobTrace, jobTrace);
                executionStatus = ExecutionStatus.EXECUTING;
            }
        }
        finally {
            uow.close();
        }
        return executionStatus;
    }

    protected AgentFilter getAgentFilter() {
        return this.agentFilter;
    }

    protected AgentSelectorFactory getAgentSelectorFactory() {
        return this.agentSelectorFactory;
    }
}

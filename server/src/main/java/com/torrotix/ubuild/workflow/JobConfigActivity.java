/*
 * Job activity that remembers its job configuration only by id, kept as a string property. It
 * restores the full configuration from its factory whenever it is needed, here to give the agent
 * filter a context map holding it under "jobConfig".
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;

import java.util.HashMap;
import java.util.Map;

public class JobConfigActivity
extends WorkflowCaseJobTraceActivity {
    private static final long serialVersionUID = 1L;
    private static final String JOB_CONFIG_ID = "job.config.id";

    public JobConfigActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory, AgentResourceRequestFactory agentResourceRequestFactory, AgentFilter agentFilter, String workDir, AgentSelectorFactory agentSelectorFactory, JobConfig jobConfig) {
        super(name, contextFactory, agentResourceRequestFactory, agentFilter, workDir, agentSelectorFactory);
        this.setJobConfigId(jobConfig.getId());
    }

    protected Long getJobConfigId() {
        return Long.valueOf(this.getProperty(JOB_CONFIG_ID));
    }

    protected void setJobConfigId(Long id) {
        this.setProperty(JOB_CONFIG_ID, id.toString());
    }

    /**
     * Each call goes back to the factory, so callers get whatever is stored for the id at that
     * moment, not the object passed to the constructor.
     */
    protected JobConfig getJobConfig() throws PersistenceException {
        Long id = this.getJobConfigId();
        return JobConfigFactory.getInstance().restore(id);
    }

    @Override
    protected Map<String, Object> getAgentFilterContextMap(UBuildWorkflowExecutionContext workflowContext) {
        HashMap<String, Object> filterContext = new HashMap<String, Object>();
        try {
            filterContext.put("jobConfig", this.getJobConfig());
        }
        catch (PersistenceException e) {
            // Wrapped as unchecked because this method declares no checked exceptions.
            throw new PersistenceRuntimeException(e);
        }
        return filterContext;
    }
}

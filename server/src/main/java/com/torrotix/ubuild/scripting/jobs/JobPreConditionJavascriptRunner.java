/*
 * Runs a job pre-condition script against the current workflow case and reports its boolean
 * verdict. runScript reads the current case, workflow definition, job trace and build life from
 * the lookup helpers. It builds a map of named objects for the script and passes that map to
 * JavascriptRunner. Any exception from running the script is rethrown as JobPreConditionException,
 * and so is a result that is not a Boolean.
 */
package com.torrotix.ubuild.scripting.jobs;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.StampLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.ubuild.scripting.BuildLifeStatus;
import com.torrotix.ubuild.scripting.ScriptLogger;
import com.torrotix.ubuild.scripting.ScriptPropertyAccess;
import com.torrotix.ubuild.scripting.Stamps;
import com.torrotix.ubuild.scripting.javascript.JavascriptRunner;
import com.torrotix.ubuild.scripting.wrappers.SystemWrapper;
import com.torrotix.ubuild.services.jobs.JobPreConditionException;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a job pre-condition script.
 */

public class JobPreConditionJavascriptRunner {

    /**
     * Runs the script for the BuildLife.
     *
     * @param script the js script.
     * @param scriptName the name of the script.
     * @return true if the script passed.
     * @throws JobPreConditionException
     */
    public boolean runScript(String script, String scriptName)
    throws PersistenceException {
        boolean result = false;
        Object runnerResult = null;
        JavascriptRunner jobPreConditionRunner = new JavascriptRunner();
        WorkflowCase workflowCase = WorkflowLookup.getCurrentCase();
        WorkflowDefinition workflowDefinition = WorkflowLookup.getCurrentWorkflowDefinition();
        // The cast requires the current trace to be a workflow-definition trace; any other kind
        // fails here with ClassCastException before the script runs.
        WorkflowDefinitionJobTrace jobTrace = (WorkflowDefinitionJobTrace)
                JobTraceLookup.getCurrent();
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig = jobTrace
                .getWorkflowDefinitionJobConfig();
        // Every build-life job trace of the case is loaded once, so each JobStatus check filters
        // parents, ancestors or iterations from this one array.
        BuildLifeJobTrace[] jobTraces = BuildLifeJobTraceFactory.getInstance()
                .restoreAllForWorkflowCase(workflowCase);
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        Map<String, Object> objectMap = new HashMap<String, Object>();
        // jobStatus holds the running job's config, so its checks are relative to that job's place
        // in the workflow graph.
        objectMap.put("jobStatus", new JobStatus(workflowDefinitionJobConfig,
                workflowDefinition, jobTraces));
        objectMap.put("properties", new ScriptPropertyAccess());
        objectMap.put("stamps", new Stamps(StampLookup.getLatestStampValue(),
                buildLife));
        objectMap.put("buildLifeStatus", new BuildLifeStatus(buildLife));
        objectMap.put("system", new SystemWrapper());
        objectMap.put("logger", new ScriptLogger());

        // add job status enums to the script
        for (JobStatusEnum jobStatusEnum : JobStatusEnum.values()) {
            // Each enum constant becomes a script variable named by its constant name, holding the
            // value of getName, so scripts can compare against it.
            objectMap.put(jobStatusEnum.name(), jobStatusEnum.getName());
        }

        // add statuses to the script
        Map<String, String> statusMap = new HashMap<String, String>();
        for (Status status : StatusFactory.getInstance().restoreAll()) {
            // Each status name maps to itself, so statuses.X yields the name X; a repeated name
            // only overwrites the same entry.
            statusMap.put(status.getName(), status.getName());
        }
        objectMap.put("statuses", statusMap);

        try {
            runnerResult = jobPreConditionRunner.runScript(script, scriptName,
                    objectMap);
        } catch (Exception e) {
            // Errors from the script and from the runner both end here; the original is kept as
            // the cause and its toString goes into the message.
            throw new JobPreConditionException("Job pre-condition check for "
                    + "script '" + scriptName + "' threw an exception: "
                    + e.toString(), e);
        }

        // instanceof is false for null, so a script that yields no value is rejected too rather
        // than read as false.
        if (!(runnerResult instanceof Boolean)) {
            throw new JobPreConditionException("The value returned from the "
                    + "script '" + scriptName + "' was not a boolean value.");
        } else {
            result = (Boolean) runnerResult;
        }

        return result;
    }
}

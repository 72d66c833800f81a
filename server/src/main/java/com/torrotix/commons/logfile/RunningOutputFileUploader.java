/*
 * Before a step log is read, asks the agent running that step to upload its current output. The
 * entry point filters on the path's shape and restores the job trace from the id parsed out of the
 * path. For a running job, it then finds the step trace by the index parsed from the path. A
 * request with a short-lived auth token goes out only when that step is also running and carries a
 * plugin log-access id. It returns whether a request was made, and failures reach the caller as
 * IOException.
 */
package com.torrotix.commons.logfile;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.logging.LogNamingHelper;
import com.torrotix.ubuild.services.plugin.PluginCommandExecutionService;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Requests upload of running step logs from the agent.
 */
class RunningOutputFileUploader {
    private static final Logger log = Logger.getLogger(RunningOutputFileUploader.class.getName());

    boolean loadRunningLogFromAgentIfNeeded(String path) throws IOException {
        boolean loadedRunningLogFromAgent = false;

        // Only paths that begin with "job" and end in stdOut.txt are considered, such as
        // jobs/job_1_1/step_1_1/stdOut.txt; any other path returns false without a lookup.
        if (path.startsWith("job") && path.endsWith("stdOut.txt")) {
            JobTrace jt = getJobTraceForStepLogPath(path);
            // A job with no agent returns false. Any failure while requesting is rewrapped as
            // IOException, keeping the original as its cause.
            if (jt != null && jt.getAgent() != null) {
                try {
                    loadedRunningLogFromAgent = loadRunningLogFromAgentIfNeeded(path, jt);
                }
                catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        }
        return loadedRunningLogFromAgent;
    }

    private JobTrace getJobTraceForStepLogPath(String path) throws IOException {
        long id = LogNamingHelper.getInstance().parseJobTraceId(path);
        // A negative id means no job trace id could be parsed from the path, and this is reported
        // as a missing file.
        if (id < 0) {
            throw new FileNotFoundException("Requested log not found: '" + path + "'");
        }

        JobTrace jobTrace = null;
        try {
            jobTrace = JobTraceFactory.getBaseInstance().restore(id);
            if (jobTrace == null) {
                throw new IOException(
                        "Error retrieving log file for job. The job was not found!");
            }
        }
        catch (PersistenceException e) {
            // Persistence errors are logged with their stack trace, then rethrown as IOException
            // carrying only the message.
            log.error("Error retrieving log stream, you may not have permission", e);
            throw new IOException(e.getMessage());
        }
        return jobTrace;
    }

    private StepTrace getStepTraceForStepLogPath(String path, JobTrace jobTrace)
    throws IOException {
        // The step index parsed from the path selects the step trace; the result may be null,
        // which the later check on stepTrace handles.
        Integer seq = LogNamingHelper.getInstance().parseStepTraceIndex(path);
        return jobTrace.getStepTraceForSequence(seq);
    }

    private boolean loadRunningLogFromAgentIfNeeded(String path, JobTrace trace)
    throws Exception {
        boolean requestedPluginLogUpload = false;
        // Step lookup happens only while the whole job is running and "step" appears somewhere
        // after the path's first character.
        if (JobStatusEnum.RUNNING.equals(trace.getStatus()) && path.indexOf("step") > 0) {
            StepTrace stepTrace = getStepTraceForStepLogPath(path, trace);
            requestedPluginLogUpload = loadRunningLogFromAgentIfNeeded(trace, stepTrace);
        }
        return requestedPluginLogUpload;
    }

    /**
     * Asks the agent to upload the log of a running plugin step.
     *
     * @return true if an upload was requested
     */
    private boolean loadRunningLogFromAgentIfNeeded(JobTrace jobTrace,
                                                    StepTrace stepTrace) throws Exception {
        boolean requestedPluginLogUpload = false;

        if (stepTrace != null && JobStatusEnum.RUNNING.equals(stepTrace.getStatus())) {
            // The agent is told which log to send by the pluginLogAccessId property value; a step
            // without that property gets no request.
            final PropertyValue logAccessProp = stepTrace.getPropertyValue(
                    "pluginLogAccessId");
            if (logAccessProp != null) {
                String logAccessId = logAccessProp.getValue();

                Agent agent = jobTrace.getAgent();
                AuthTokenService authTokenService = AuthTokenService.getInstance();
                // A fresh token created with 15000L is sent as the Authorization-Token header on
                // the upload to the step's logs upload URL.
                String authToken = authTokenService.createToken(15000L);
                try {
                    String logsUploadUrl = UrlHelper.getStepTraceLogsUploadUrl(stepTrace);
                    PluginCommandLogUpload logUpload = new PluginCommandLogUpload(logsUploadUrl);
                    logUpload.setAuthenticationHeader("Authorization-Token", authToken);
                    PluginCommandExecutionService pluginService =
                            ServiceRegistry.getInstance().getInstance(
                                    PluginCommandExecutionService.class);
                    pluginService.requestLogUpload(agent, logAccessId, logUpload);
                    // True is set only after requestLogUpload returns without throwing.
                    requestedPluginLogUpload = true;
                }
                finally {
                    // Removing the token in finally ends its use once requestLogUpload returns or
                    // throws, whichever happens.
                    authTokenService.removeToken(authToken);
                }
            }
        }

        return requestedPluginLogUpload;
    }
}

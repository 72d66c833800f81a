/*
 * Turns the server-relative paths from RelativeUrlHelper into absolute URLs by prefixing a base
 * read from the stored server settings. Page links use the external URL through getBaseUrl, while
 * the two upload endpoints use the agent external URL and strip its trailing slash themselves.
 * Settings are restored on every call, and persistence failures surface as
 * PersistenceRuntimeException, except in getStepTraceLogsUploadUrl, which declares the checked
 * exception.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;

/*******************************************************************************
 * Helper methods for scripts
 ******************************************************************************/
public final class UrlHelper {
    /**
     * Removes at most one trailing slash, since every relative path begins with one: a base of
     * srv/ becomes srv, giving srv/trigger rather than srv//trigger; a base ending in two slashes
     * keeps one.
     */
    static public String getBaseUrl() {
        try {
            String baseUrl = 
                ServerSettingsFactory.getInstance().restore().getExternalUrl();
            // The null check only guards the endsWith call; a null base is returned as is.
            if (baseUrl != null && baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            return baseUrl;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Each page method below calls getBaseUrl, so each one restores the server settings once.
     */
    static public String getDashboardUrl() {
        return getBaseUrl() + RelativeUrlHelper.getDashboardUrl();
    }

    static public String getBuildLifeUrl(BuildLife life) {
        return getBaseUrl() + RelativeUrlHelper.getBuildLifeUrl(life);
    }

    static public String getWorkflowCaseUrl(WorkflowCase wcase) {
        return getBaseUrl() + RelativeUrlHelper.getWorkflowCaseUrl(wcase);
    }

    static public String getWorkflowUrl(Workflow workflow) {
        return getBaseUrl() + RelativeUrlHelper.getWorkflowUrl(workflow);
    }

    static public String getProjectUrl(Project project) {
        return getBaseUrl() + RelativeUrlHelper.getProjectUrl(project);
    }

    static public String getJobTraceUrl(JobTrace trace) {
        return getBaseUrl() + RelativeUrlHelper.getJobTraceUrl(trace);
    }

    static public String getStepTraceErrorLogUrl(StepTrace stepTrace) {
        return getBaseUrl() + RelativeUrlHelper.getStepTraceErrorLogUrl(stepTrace);
    }

    static public String getStepTraceLogUrl(StepTrace stepTrace) {
        return getBaseUrl() + RelativeUrlHelper.getStepTraceLogUrl(stepTrace);
    }

    static public String getStepTraceOutputLogUrl(StepTrace stepTrace) {
        return getBaseUrl() + RelativeUrlHelper.getStepTraceOutputLogUrl(stepTrace);
    }

    /**
     * Reads the agent external URL rather than the external URL used by getBaseUrl, trims one
     * trailing slash and appends /rest2/logs/job/<job id>/step/<seq>; a PersistenceException from
     * the settings restore or the job trace lookup reaches the caller.
     */
    static public String getStepTraceLogsUploadUrl(StepTrace stepTrace) throws PersistenceException {
        String logsUrl = 
        ServerSettingsFactory.getInstance().restore().getAgentExternalUrl();
        if (logsUrl.endsWith("/")) {
            logsUrl = logsUrl.substring(0, logsUrl.length() - 1);
        }
        logsUrl = logsUrl + RelativeUrlHelper.getStepTraceLogsUploadUrl(stepTrace);
        return logsUrl;
    }

    static public String getRepositoryTriggerUrl() {
        return getBaseUrl() + RelativeUrlHelper.getRepositoryTriggerUrl();
    }

    /**
     * Same base handling as the log upload URL, but persistence failures are wrapped in
     * PersistenceRuntimeException; build life 42 and base srv/ yield
     * srv/rest/buildlife/42/sourcechanges.
     */
    static public String getSourceChangesUploadUrl(BuildLife buildLife) {
        try {
            String changesUrl = 
                ServerSettingsFactory.getInstance().restore().getAgentExternalUrl();
            if (changesUrl.endsWith("/")) {
                changesUrl = changesUrl.substring(0, changesUrl.length() - 1);
            }
            changesUrl = changesUrl + RelativeUrlHelper.getSourceChangesUploadUrl(buildLife);
            return changesUrl;            
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    static public String getBuildRequestUrl(BuildRequest buildRequest) {
        return getBaseUrl() + RelativeUrlHelper.getBuildRequestUrl(buildRequest);
    }
    
    static public String getUserProfileUrl() {
        return getBaseUrl() + RelativeUrlHelper.getUserProfileUrl();
    }

    static public String getUserSubscriptionsUrl() {
        return getBaseUrl() + RelativeUrlHelper.getUserSubscriptionsUrl();
    }
    
    private UrlHelper() {
        // private so it cannot be instantiated.
    }
}

/*
 * Presents one job trace to scripts as strings, flags, wrapped objects and maps. Dates are
 * formatted with the shared long date-time format, and a missing agent or date gets a fixed
 * placeholder. The project and steps come back as new wrapper objects on every call. Property
 * values pass through ParameterResolver before they are returned.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobTraceWrapper extends WrapperBase {
    
    private final JobTrace jobTrace;

    public JobTraceWrapper(JobTrace jobTrace) {
        super(jobTrace);
        this.jobTrace = jobTrace;
    }
    
    public JobStatusEnum getStatus() {
        return jobTrace.getStatus();
    }
    
    /**
     * Delegates to the status's isSuccess with no null check, so the trace is expected to have a
     * status.
     */
    public boolean statusIsSuccess() {
        return jobTrace.getStatus().isSuccess();
    }
    
    /**
     * Gives the same result as statusIsSuccess under a getter name, which bean-style property
     * access can find.
     */
    public boolean getStatusIsSuccess() {
        return statusIsSuccess();
    }
    
    /**
     * Failure here means the status's isError result.
     */
    public boolean statusIsFailure() {
        return jobTrace.getStatus().isError();
    }
    
    public boolean getStatusIsFailure() {
        return statusIsFailure();
    }
    
    
    /**
     * Falls back to the literal "N/A" when no agent is recorded, unlike the date getters, which
     * return an empty string.
     */
    public String getAgent() {
        String result = "N/A";
        
        Agent agent = jobTrace.getAgent();
        if (agent != null) {
            result = agent.getName();
        }
        
        return result;
    }
    
    public String getStartDate() {
        Date startDate = jobTrace.getStartDate();
        return startDate == null 
                ? ""
                : DateHelper.getInstance().getLongDateTimeFormat().format(startDate);
    }
    
    public String getEndDate() {
        Date endDate = jobTrace.getEndDate();
        return endDate == null
                ? "" 
                : DateHelper.getInstance().getLongDateTimeFormat().format(endDate);
    }
    
    /**
     * Computed from the trace's start and end dates by Duration and rendered with its getLeastUnit
     * text.
     */
    public String getDuration() {
        Duration duration = new Duration(jobTrace.getStartDate(), jobTrace.getEndDate());
        return duration.getLeastUnit(true, false);
    }
    
    public ProjectWrapper getProject() {
        return new ProjectWrapper(jobTrace.getProject());
    }
    
    /**
     * Builds a new list on each call, in the order of the step trace array, so changes to the list
     * do not reach the trace.
     */
    public List<StepTraceWrapper> getStepList() {
        List<StepTraceWrapper> steps = new ArrayList<StepTraceWrapper>();
        for (StepTrace step : jobTrace.getStepTraceArray()) {
            steps.add(new StepTraceWrapper(step));
        }
        return steps;
    }
    
    public String getUrl() {
        return UrlHelper.getJobTraceUrl(jobTrace);
    }
    
    /**
     * Each value is resolved through ParameterResolver before it is stored, unlike
     * StepTraceWrapper.getProperties, which returns displayed values unresolved.
     */
    public Map<String,String> getProperties() {
        Map<String,String> properties = new HashMap<String,String>();
        for (String propName : jobTrace.getPropertyNames()) {
            String propValue = jobTrace.getProperty(propName);
            String resolvedPropValue = ParameterResolver.resolve(propValue);
            properties.put(propName, resolvedPropValue);
        }
        
        return properties;
    }
}

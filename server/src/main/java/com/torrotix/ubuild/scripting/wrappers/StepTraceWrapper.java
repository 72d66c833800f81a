/*
 * Script view of one step trace: its name, status and flags, displayed property values, formatted
 * start and end dates, and a duration string. Missing dates become empty strings, not null.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StepTraceWrapper {
    
    private final StepTrace stepTrace;

    public StepTraceWrapper(StepTrace stepTrace) {
        this.stepTrace = stepTrace;
    }
    
    public String getName() {
        return stepTrace.getName();
    }
    
    public JobStatusEnum getStatus() {
        return stepTrace.getStatus();
    }
    
    public boolean statusIsSuccess() {
        return stepTrace.getStatus().isSuccess();
    }
    
    /**
     * Getter-named twin of statusIsSuccess for bean-style property access.
     */
    public boolean getStatusIsSuccess() {
        return statusIsSuccess();
    }
    
    /**
     * Failure is the status's isError result.
     */
    public boolean statusIsFailure() {
        return stepTrace.getStatus().isError();
    }
    
    public boolean getStatusIsFailure() {
        return statusIsFailure();
    }
    
    /**
     * Values are the displayed values as stored, with no ParameterResolver pass, unlike
     * JobTraceWrapper.getProperties; a new map is returned on each call.
     */
    public Map<String,String> getProperties() {
        Map<String,String> properties = new HashMap<String,String>();
        for (String propName : stepTrace.getPropertyNames()) {
            String propValue = stepTrace.getPropertyValue(propName).getDisplayedValue();
            properties.put(propName, propValue);
        }
        
        return properties;
    }
    
    /**
     * Uses the shared long date-time format from DateHelper; a null start date gives an empty
     * string.
     */
    public String getStartDate() {
        Date startDate = stepTrace.getStartDate();
        return startDate == null 
                ? ""
                : DateHelper.getInstance().getLongDateTimeFormat().format(startDate);
    }
    
    public String getEndDate() {
        Date endDate = stepTrace.getEndDate();
        return endDate == null
                ? "" 
                : DateHelper.getInstance().getLongDateTimeFormat().format(endDate);
    }
    
    /**
     * The duration between the start and end dates, rendered by Duration.getLeastUnit.
     */
    public String getDuration() {
        Duration duration = new Duration(stepTrace.getStartDate(), stepTrace.getEndDate());
        return duration.getLeastUnit(true, false);
    }
}

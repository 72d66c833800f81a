/*
 * Script view of one workflow run. It returns the project and build life as wrappers, formatted
 * start and end dates, a duration string, the status and completion flag, the job traces, the
 * source configs of the build life's originating request, and a link. getPrevious steps back one
 * build life and wraps the workflow that produced it.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkflowCaseWrapper extends WrapperBase {

    private final WorkflowCase workflowCase;
    
    public WorkflowCaseWrapper(WorkflowCase workflowCase) {
        super(workflowCase);
        this.workflowCase = workflowCase;
    }

    public ProjectWrapper getProject() {
        return new ProjectWrapper(workflowCase.getProject());
    }
    
    public BuildLifeWrapper getBuildLife() {
        return new BuildLifeWrapper(workflowCase.getBuildLife());
    }
    
    /**
     * Dates use DateHelper's long date-time format, and a missing date yields an empty string.
     */
    public String getStartDate() {
        Date startDate = workflowCase.getStartDate();
        return startDate == null
                ? ""
                : DateHelper.getInstance().getLongDateTimeFormat().format(startDate);
    }
    
    public String getEndDate() {
        Date endDate = workflowCase.getEndDate();
        return endDate == null
                ? ""
                : DateHelper.getInstance().getLongDateTimeFormat().format(endDate);
    }
    
    public String getDuration() {
        Duration duration = new Duration(workflowCase.getStartDate(), workflowCase.getEndDate());
        return duration.getLeastUnit(true, false);
    }
    
    public WorkflowStatusEnum getStatus() {
        return workflowCase.getStatus();
    }
    
    public boolean statusIsSuccess() {
        return workflowCase.getStatus().isSuccess();
    }
    
    public boolean isComplete() {
        return workflowCase.isComplete();
    }
    
    /**
     * Steps back through the build life, not the workflow: it wraps the previous build life's
     * originating workflow, and returns null when there is no previous build life.
     */
    public WorkflowCaseWrapper getPrevious() {
        BuildLife bl = workflowCase.getBuildLife();
        BuildLife prevBl = (BuildLife) bl.getPrevBuildLife();
        if (prevBl == null) {
            return null;
        }
        return new WorkflowCaseWrapper(prevBl.getOriginatingWorkflow());
    }
    
    /**
     * Creates one JobTraceWrapper per trace, in list order, in a new list on each call.
     */
    public List<JobTraceWrapper> getJobTraceList() {
        List<JobTrace> jobTraceList = workflowCase.getJobTraceList();
        List<JobTraceWrapper> wrapperList = new ArrayList<JobTraceWrapper>();
        
        for (JobTrace trace : jobTraceList) {
            wrapperList.add(new JobTraceWrapper(trace));
        }
        
        return wrapperList;
    }
    
    /**
     * Source configs come from the build profile of the request that originated the build life,
     * not from the workflow itself, and that list's order is kept.
     */
    public List<SourceConfigWrapper> getSourceConfigs() {
        List<SourceConfig> sourceConfigs = workflowCase.getBuildLife()
                .getOriginatingRequest()
                .getBuildProfile()
                .getSourceConfigs();
        List<SourceConfigWrapper> wrappers = new ArrayList<SourceConfigWrapper>();

        for (int i = 0; i < sourceConfigs.size(); i++) {
            SourceConfigWrapper wrapper = new SourceConfigWrapper(sourceConfigs.get(i));
            wrappers.add(wrapper);
        }

        return wrappers;
    }
    
    /**
     * The link text comes from UrlHelper for this workflow case.
     */
    public String getUrl() {
        return UrlHelper.getWorkflowCaseUrl(workflowCase);
    }
}

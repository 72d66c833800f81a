package com.torrotix.ubuild.domain.summary.buildworkflow;

import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.reporting.test.TestReport;

import java.util.Date;
import java.util.List;

/**
 * summary information for a single build workflow request.
 *
 */
public class BuildWorkflowSummary
extends AbstractPersistent {
    
    /** Serial version UID for serialization */
    private static final long serialVersionUID = 2L;

    /**
     * The six result codes are stored in RESULT_INDICATOR and compared as plain ints, so their
     * numeric values must stay fixed once rows exist.
     */
    public static final int CONTINUED_SUCCESS = 1;
    public static final int CONTINUED_FAILURE = 2;
    public static final int NEW_SUCCESS = 3;
    public static final int NEW_FAILURE = 4;
    public static final int FIRST_SUCCESS = 5;
    public static final int FIRST_FAILURE = 6;
    

    /** the ids and handles */
    protected Long buildLifeId;

    protected Long projectId;
    
    protected Long profileId;
    
    protected Long workflowId;
    
    protected Long caseId;
    
    protected Long userId;

    /** workflow information */
    private Date startDate;
    private Date endDate;
    
    protected Long agentPoolId;
    
    protected WorkflowStatusEnum status;

    protected Long requestId;

    protected RequestSourceEnum requestSource;

    protected Handle requesterHandle;

    /* summary info */
    protected int numberOfTests;
    protected int numberOfSuccesses;
    protected int numberOfIssues;
    
    protected int numberOfChanges;
    protected int numberOfFilesChanged;
    
    protected int resultIndicator;
    
    protected String projectName;
    protected String workflowName;
    protected String latestStamp;
    protected boolean buildLifeActive;
    
    /**
     * the requester
     */
    private transient Persistent requester;
    
    /**
     * Filled in by getDuration on its first call and transient, so a deserialized summary computes
     * it again. For a case with no end date, the text stays frozen at the time of that first call.
     */
    private transient String duration;
    
    
    /**
     * constructor
     */
    protected BuildWorkflowSummary() {
        // Used by BuildWorkflowSummaryDaoSql.restore, which sets the fields directly after
        // construction.
        super(false);
    }
    

    /**
     * constructor
     * @param  wcase  the WorkflowCase
     */
    public BuildWorkflowSummary(WorkflowCase wcase) {
        // The case, its build life, project, workflow and request are all dereferenced without
        // null checks, so each must be present.
        BuildLife buildLife = wcase.getBuildLife();
       populateSummaryInfo(wcase, buildLife);
    }   


    /**
     * Populates the summary information based on the workflow case and build life.
     * @param wcase
     * @param buildLife
     */
    private void populateSummaryInfo(WorkflowCase wcase, BuildLife buildLife) {
        
        buildLifeId = buildLife.getId();
        projectId = wcase.getProject().getId();
        
        BuildProfile profile = buildLife.getProfile();
        profileId = profile.getId();
        
        projectName = wcase.getProject().getName();
        workflowId = wcase.getWorkflow().getId();
        workflowName = wcase.getWorkflow().getName();
        latestStamp = wcase.getBuildLife().getLatestStampValue();
        buildLifeActive = wcase.getBuildLife().isActive();
        caseId = wcase.getId();

        
        BuildRequest request = wcase.getRequest();
        // A request without a user leaves userId null, and the insert writes that null through
        // DaoSqlHelper.
        UBuildUser user = request.getUser();
        if (user != null) {
            userId = user.getId();
        }
        setStartDate(wcase.getStartDate());
        setEndDate(wcase.getEndDate());
        status = wcase.getStatus();
        
        requestId = request.getId();
        requestSource = request.getRequestSource();
        // Only a handle to the requester is kept. getRequester loads the object itself on first
        // use.
        requesterHandle = Handle.valueOf(request.getRequester());
        
        this.numberOfTests = 0;
        this.numberOfSuccesses = 0;
        // Counts are summed across every test report. An empty list leaves both totals at zero.
        List<TestReport> testReports = buildLife.getTestReportList();
        for (TestReport testReport : testReports) {
            this.numberOfTests += testReport.getNumberOfTests();
            this.numberOfSuccesses += testReport.getNumberOfSuccesses();
        }
        
        this.numberOfIssues = 0;
        // Any failure while reading issues is rethrown unchecked, so construction fails instead of
        // recording zero issues.
        try {
            List<Issue> issues = buildLife.getIssueList();
            this.numberOfIssues = issues.size();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }


        this.numberOfChanges = 0;
        this.numberOfFilesChanged = 0;
        // numberOfChanges counts change sets and numberOfFilesChanged sums their changed-file
        // counts. For example, two changes touching 3 and 4 files give 2 and 7.
        List<SourceChange> sourceChanges = SourceChangeReportingFactory.getInstance().getSourceChangesForBuildLife(buildLife);
        for (SourceChange sourceChange : sourceChanges) {
            Long changedFiles = sourceChange.getChangeSet().getChangedFiles();
            this.numberOfFilesChanged += changedFiles == null ? 0 : changedFiles;
        }
        numberOfChanges = sourceChanges.size();
        
        // store off result status change indicator
        BuildLife prevBuildLife = (BuildLife) buildLife.getPrevBuildLife();
        // With no previous build life the result is FIRST_SUCCESS or FIRST_FAILURE. Here and
        // below, a null status counts as a failure.
        if (prevBuildLife == null) {
            // no previous build life
            if (status != null && status.isSuccess()) {
                resultIndicator = FIRST_SUCCESS;
            }
            else {
                resultIndicator = FIRST_FAILURE;
            }
        }
        else {
            // the previous build life may have no originating workflow case
            WorkflowCase prevWorkflow =
                    prevBuildLife.getOriginatingWorkflow();
            // Both the current and previous status count as failures when null, so two null
            // statuses give CONTINUED_FAILURE.
            if (prevWorkflow != null) {
                WorkflowStatusEnum prevStatus =
                        prevBuildLife.getOriginatingWorkflow().getStatus();
                if (status != null && status.isSuccess()) {
                    if (prevStatus != null && prevStatus.isSuccess()) {
                        resultIndicator = CONTINUED_SUCCESS;
                    }
                    else {
                        resultIndicator = NEW_SUCCESS;
                    }
                }
                else {
                    if (prevStatus != null && prevStatus.isSuccess()) {
                        resultIndicator = NEW_FAILURE;
                    }
                    else {
                        resultIndicator = CONTINUED_FAILURE;
                    }
                }
            }
            else { // no previous workflow case
                // A previous build life with no originating case gives nothing to compare against,
                // so the result is reported as NEW_SUCCESS or NEW_FAILURE, never as continued.
                if (status != null && status.isSuccess()) {
                    resultIndicator = NEW_SUCCESS;
                }
                else {
                    resultIndicator = NEW_FAILURE;
                }
            }
        }
    }
    
    
    /**
     * Get the build life id.
     * @return The build life id
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    /**
     * Get the build life active state.
     * @return Active state
     */
    public boolean isBuildLifeActive() {
        return buildLifeActive;
    }
    
    /**
     * Get the project id.
     * @return The project id
     */
    public Long getProjectId() {
        return projectId;
    }
    
    /**
     * Get the project name.
     * @return The project name
     */
    public String getProjectName() {
        return projectName;
    }
    
    /**
     * Get the workflow case id.
     * @return The workflow case id
     */
    public Long getCaseId() {
        return caseId;
    }
    
    /**
     * Get the workflow id.
     * @return The workflow id
     */
    public Long getWorkflowId() {
        return workflowId;
    }
    
    /**
     * Get the workflow name.
     * @return The workflow name
     */
    public String getWorkflowName() {
        return workflowName;
    }
    
    /**
     * Get the latest stamp value.
     * @return The latest stamp
     */
    public String getLatestStamp() {
        // Callers never get null; a missing stamp reads as an empty string.
        String result = latestStamp;
        if (latestStamp == null) {
            result = "";
        }
        return result;
    }

    /**
     * Gets the status
     * @return  the status
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    

    /**
     * Gets the status color so the view can display
     * @return  the color
     */
    public String getStatusColor() {
        String color = null;
        if (status != null) {
            color = status.getColor();
        }
        return color;
    }

    /**
     * Get the start date
     * @return  start date
     */
    public Date getStartDate() {
        // Dates are cloned both when stored and when returned, so callers cannot change the stored
        // value.
        return (this.startDate == null) ? null : (Date) this.startDate.clone();
    }


    /**
     * Set the start date
     * @param  value  date
     */
    protected void setStartDate(Date value) {
        this.startDate = (value == null) ? null : (Date) value.clone();
    }


    /**
     * Get the end date
     * @return  end date
     */
    public Date getEndDate() {
        return (this.endDate == null) ? null : (Date) this.endDate.clone();
    }


    /**
     * Set the end date
     * @param  value  date
     */
    protected void setEndDate(Date value) {
        this.endDate = (value == null) ? null : (Date) value.clone();
    }

    /**
     * Get the duration as a descriptive string.
     * @return The duration as a string
     */
    public String getDuration() {
        if (duration == null) {
            // No start date gives 0 ms. No end date measures up to the current time. For example,
            // a start at 10:00:00 and an end at 10:02:30 give 150000 ms.
            long ms = (startDate == null) ? 0 :
                ((endDate == null) ? System.currentTimeMillis()
                        : endDate.getTime()) - startDate.getTime();
            Duration d = new Duration(ms);
            duration = d.getLeastUnit(true, false);
        }
        
        return duration;
    }

    /**
     * @return the requestSource
     */
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }
    
    /**
     * @return the requester
     */
    public Persistent getRequester() {
        // requesterHandle must be non-null here. The result is cached in a transient field, so it
        // is loaded again after deserialization.
        if (requester == null) {
            requester = requesterHandle.dereference();
        }

        return requester;
    }
    
    /**
     * @return the numberOfTests
     */
    public int getNumberOfTests() {
        return numberOfTests;
    }
    
    /**
     * @return the numberOfSuccesses
     */
    public int getNumberOfSuccesses() {
        return numberOfSuccesses;
    }
    
    
    /**
     * @return the percent (0 - 100) of tests that were successful.
     */
    public int getTestSuccessPercent() {
        int percent = 0;
        
        // Integer division truncates: 2 successes out of 3 tests gives 66.
        if (numberOfTests > 0 && numberOfSuccesses > 0) {
            percent = (numberOfSuccesses * 100) / numberOfTests;
        }
        
        return percent;
    }
    
    
    /**
     * @return the percent (0 - 100) of tests that were not successful.
     */
    public int getTestFailPercent() {
        int percent = 0;
        
        if (numberOfTests > 0) {
            // Taken as the complement of the truncated success percent, so 2 of 3 passing gives
            // 34. With tests but no successes it gives 100.
            percent = 100 - getTestSuccessPercent();
        }
        
        return percent;
    }


    /**
     * @return the numberOfIssues
     */
    public int getNumberOfIssues() {
        return numberOfIssues;
    }


    /**
     * @return the numberOfChanges
     */
    public int getNumberOfChanges() {
        return numberOfChanges;
    }
    
    
    /**
     * @return the numberOfFilesChanged
     */
    public int getNumberOfFilesChanged() {
        return numberOfFilesChanged;
    }
    
    
    /**
     * @return resultIndicator CONTINUED_SUCCESS, CONTINUED_FAILURE, NEW_SUCCESS, NEW_FAILURE, FIRST_SUCCESS, FIRST_FAILURE
     */
    public int getResultIndicator() {
        return resultIndicator;
    }
}

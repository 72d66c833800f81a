/*
 * Before a step runs, copies the revision check time window from the workflow's runtime properties
 * onto the step's configuration, then runs the step as usual. execute opens a system unit of work
 * and calls initializeDatesForExecute. That method reads the start time, and for quiet-period
 * steps also the end time, through the shared RevisionCheckDateUtility. The inherited execute runs
 * only after that unit of work is committed and closed. Step types other than the changelog and
 * quiet-period configs pass through unchanged.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ubuild.domain.source.GetChangelogStepConfig;
import com.torrotix.ubuild.domain.source.QuietPeriodStepConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Job activity for step configurations that need to be modified before
 * executing.  Specifically, GetChangelogStepConfig and QuietPeriodStepConfig
 * require that their start dates be set based on the pre-process source change
 * job's runtime properties.
 */
public class RevisionCheckStepConfigActivity
    extends StepConfigActivity {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(RevisionCheckStepConfigActivity.class);

    /**
     * Holds no state of its own; it reads the check.start.time and check.end.time runtime
     * properties that RevisionCheckActivity stores on the workflow context.
     */
    private RevisionCheckDateUtility dateUtility;

    public RevisionCheckStepConfigActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory,
                                           StepConfig stepConfig, RevisionCheckDateUtility dateUtility) {
        super(name, contextFactory, stepConfig);
        this.dateUtility = dateUtility;
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            initializeDatesForExecute(executionContext);
        }
        finally {
            // Runs in finally, so the unit of work is committed even if initialization throws; the
            // exception then propagates and super.execute is skipped.
            uow.commitAndClose();
        }
        return super.execute(executionContext);
    }

    protected void initializeDatesForExecute(ExecutionContext executionContext) {
        UBuildWorkflowExecutionContext workflowContext = createContext(executionContext);

        StepConfig stepConfig = getStepConfig();
        if (stepConfig instanceof GetChangelogStepConfig) {

            GetChangelogStepConfig getChangelogStepConfig = (GetChangelogStepConfig) getStepConfig();
            // getCheckStartTime returns 0 when no start time is stored, so the changelog start
            // date becomes new Date(0) in that case.
            long startTime = dateUtility.getCheckStartTime(workflowContext);
            Date startDate = new Date(startTime);
            log.info("Setting change log start time to " + startDate);

            getChangelogStepConfig.setStartDate(startDate);
        }
        else if (stepConfig instanceof QuietPeriodStepConfig) {

            QuietPeriodStepConfig quietPeriodStepConfig = (QuietPeriodStepConfig) stepConfig;
            long startTime = dateUtility.getCheckStartTime(workflowContext);
            // getCheckEndTime falls back to System.currentTimeMillis() when no end time is stored,
            // so the quiet period then ends at the moment of this call.
            long endTime = dateUtility.getCheckEndTime(workflowContext);
            log.info("Setting change log start time to " + new Date(startTime));
            log.info("Setting change log end time to " + new Date(endTime));

            quietPeriodStepConfig.setStartDate(startTime);
            quietPeriodStepConfig.setEndDate(endTime);

        }
    }

}

/*
 * Final activity of a workflow. It locks and reloads the workflow case, releases the locks held
 * for it, derives the case's final status from its job outcomes, stamps the end date and commits.
 * Only after that does it send the end-of-workflow event. The whole step runs inside one system
 * unit of work, which is closed whatever happens.
 */
package com.torrotix.ubuild.workflow;

import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Date;

import org.apache.log4j.Logger;

public class EndWorkflowActivity
extends AbstractWorkflowActivity {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(EndWorkflowActivity.class);

    public EndWorkflowActivity(String name, UBuildWorkflowExecutionContextFactory contextFactory) {
        super(name, contextFactory);
    }

    @Override
    public ExecutionStatus execute(UBuildWorkflowExecutionContext workflowContext) throws Exception {
        ExecutionStatus status = null;
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            WorkflowCase workflowCase = workflowContext.getWorkflowCase();
            // Reloading under a lock picks up the latest job results and keeps other writers off
            // the case while its status is set.
            workflowCase = uow.lockAndReload(workflowCase);
            workflowContext.releaseLocks(workflowCase);
            WorkflowStatusEnum workflowStatus = WorkflowStatusEnum.COMPLETE;
            LoggingContext logContext = workflowContext.createWorkflowLoggingContext();
            // The checks run in order of severity, so the first match wins. A case with both an
            // aborted job and a failed job ends ABORTED, and one with warnings but no failures
            // ends COMPLETE_WARN. One with no aborted, failed, warned or successful job ends
            // FAILED rather than COMPLETE.
            try {
                if (workflowCase.hadJobAbortedOrTimedOut()) {
                    workflowStatus = WorkflowStatusEnum.ABORTED;
                    log.error("Workflow status set to " + workflowStatus + " because one or more jobs have aborted or timed out.");
                } else if (workflowCase.hadJobFailed()) {
                    workflowStatus = WorkflowStatusEnum.FAILED;
                    log.error("Workflow status set to " + workflowStatus + " because one or more jobs have failed.");
                } else if (workflowCase.hadJobWarned()) {
                    workflowStatus = WorkflowStatusEnum.COMPLETE_WARN;
                } else if (!workflowCase.hadJobSuccess()) {
                    workflowStatus = WorkflowStatusEnum.FAILED;
                    log.error("Workflow status set to " + workflowStatus + " because no jobs were successful.");
                }
                log.info("Setting workflow status to " + workflowStatus);
            }
            finally {
                logContext.close();
            }
            workflowCase.setStatus(workflowStatus);
            workflowCase.setEndDate(new Date());
            uow.commit();
            // Sent after the commit, so anything reacting to the event sees the stored final
            // status.
            workflowContext.sendEndOfWorkflowEvent(workflowCase);
            status = ExecutionStatus.CLOSED;
        }
        finally {
            uow.close();
        }
        return status;
    }
}

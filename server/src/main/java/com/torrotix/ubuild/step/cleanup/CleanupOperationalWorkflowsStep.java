/*
 * Removes a project's finished workflow cases that started before a cutoff date. execute loads all
 * cases for the project, skips those still running or starting after safeDate, and then deletes
 * the rest one at a time through deleteWorkflowCase. Each deletion commits separately, and errors
 * are logged and cancelled instead of thrown. abort0 sets a volatile flag that execute checks
 * before and between deletions; on abort it returns without telling the callback.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class CleanupOperationalWorkflowsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupOperationalWorkflowsStep.class);
    private static final long serialVersionUID = 1L;
    
    /**
     * Stored as a handle and dereferenced inside execute.
     */
    private Handle projectHandle;
    private Date safeDate;
    
    /**
     * Volatile, so an abort requested from another thread is seen between deletions.
     */
    private volatile boolean aborted;
    
    
    public CleanupOperationalWorkflowsStep(Project project, Date safeDate) {
        
        this.projectHandle = Handle.valueOf(project);
        this.safeDate = safeDate;
    }

    /**
     * @see com.torrotix.ubuild.step.Step#execute(com.torrotix.ubuild.step.StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        try {
            final boolean debugEnabled = log.isDebugEnabled();
            DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
            
            log.info("Cleaning up Operational Workflows from before " + formatter.format(safeDate));
            
            List<WorkflowCase> toDeleteList = new ArrayList<WorkflowCase>();
            
            // Unlike the misc-jobs step, the handle is dereferenced without a null check.
            Project project = (Project) projectHandle.dereference();
            WorkflowCase[] workflowArray = WorkflowCaseFactory.getInstance()
                    .restoreAllForProject(project);
            
            for (WorkflowCase workflow : workflowArray) {
                // A missing end date means the workflow is still running, so it is never deleted.
                if (workflow.getEndDate() == null) {
                    if (debugEnabled) {
                        log.debug("skipping Workflow " + workflow.getId() + ": is running");
                    }
                    continue;
                }
                else if (safeDate.before(workflow.getStartDate())) {
                    if (debugEnabled) {
                        log.debug("skipping Workflow " + workflow.getId() + ": is too young");
                    }
                    continue;
                }
                
                toDeleteList.add(workflow);
            }
            
            // Checked once before any deletion, so an abort during collection deletes nothing.
            if (aborted) {
                return;
            }
            for (WorkflowCase workflowCase : toDeleteList) {
                deleteWorkflowCase(workflowCase);
                
                if (aborted) {
                    log.warn("Step aborted");
                    return;
                }
            }
            // Success is reported even when individual deletions failed, because those errors are
            // only logged.
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (PersistenceException e) {
            throw new StepExecutionException(e);
        }
    }
    
    
    /**
     * Commits each deletion alone. Any exception is logged and the unit of work cancelled, so the
     * caller's loop continues with the next case.
     */
    protected void deleteWorkflowCase(WorkflowCase workflowCase) {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        try {
            log.info("Deleting workflow execution " + workflowCase.getId());
            
            if (workflowCase.getStartDate() != null) {
                // Age is taken from the current time; for example, 75 hours is logged as "3 days 3
                // hours".
                long ageMillis = new Date().getTime() - workflowCase.getStartDate().getTime();
                long ageTotalHours = ageMillis / 1000 / 60 / 60;
                log.info("age of workflow is " + ageTotalHours / 24 + " days "
                             + ageTotalHours % 24 + " hours");
            }
            
            workflowCase.delete();
            
            uow.commit();
        }
        catch (Exception e) {
            log.error("Error deleting workflow execution " + workflowCase.getId(), e);
            try {
                // An error while cancelling is dropped.
                uow.cancel();
            }
            catch (PersistenceException e2) {
            }
        }
    }


    /**
     * @see com.torrotix.ubuild.step.Step#abort0()
     */
    @Override
    protected void abort0() {
        aborted = true;
    }
}

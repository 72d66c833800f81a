/*
 * Removes a project's finished miscellaneous job traces that started before a cutoff date. execute
 * first collects candidates, skipping traces that are still running or too young, and then deletes
 * them one at a time. deleteMiscJob commits each deletion separately, and logs and cancels any
 * failure instead of throwing it. abort0 sets a volatile flag that execute checks before the
 * delete phase and after each deletion, so abort can stop the work from another thread between
 * deletions.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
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

public class CleanupMiscJobsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupMiscJobsStep.class);
    private static final long serialVersionUID = 1L;
    
    /**
     * A handle is stored instead of the project object and is dereferenced at run time.
     */
    private Handle projectHandle;
    private Date safeDate;
    
    /**
     * Volatile, so an abort0 call on another thread is seen by the running loop.
     */
    private volatile boolean aborted;
    
    
    public CleanupMiscJobsStep(Project project,
            Date safeDate) {
        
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
            
            log.info("Cleaning up Misc Jobs from before " + formatter.format(safeDate));
            
            List<VanillaJobTrace> toDeleteList = new ArrayList<VanillaJobTrace>();
            
            Project project = null;
            // With a null handle, a null project is passed to the query.
            if (projectHandle != null) {
                project = (Project) projectHandle.dereference();
            }
            
            VanillaJobTrace[] jobTraceArray = VanillaJobTraceFactory.getInstance()
                    .restoreAllMiscForProject(project, null, null);
            
            for (VanillaJobTrace jobTrace : jobTraceArray) {
                // A null end date marks a job that is still running, whatever its start date.
                if (jobTrace.getEndDate() == null) {
                    if (debugEnabled) {
                        log.debug("skipping Misc Job " + jobTrace.getId() + ": is running");
                    }
                    continue;
                }
                else if (safeDate.before(jobTrace.getStartDate())) {
                    if (debugEnabled) {
                        log.debug("skipping Misc Job " + jobTrace.getId() + ": is too young");
                    }
                    continue;
                }
                
                toDeleteList.add(jobTrace);
            }
            
            // An abort during collection returns before any deletion, without calling the
            // callback.
            if (aborted) {
                return;
            }
            for (VanillaJobTrace jobTrace : toDeleteList) {
                deleteMiscJob(jobTrace);
                
                if (aborted) {
                    log.warn("Step aborted");
                    return;
                }
            }
            // Reported even if some deletions failed, because deleteMiscJob never throws.
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (PersistenceException e) {
            throw new StepExecutionException(e);
        }
    }
    
    
    /**
     * Deletes one trace in its own commit. Any exception is logged and the unit of work cancelled,
     * so one bad trace does not stop the loop.
     */
    protected void deleteMiscJob(VanillaJobTrace jobTrace) {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        try {
            log.info("Deleting miscellaneous job " + jobTrace.getId());
            
            if (jobTrace.getStartDate() != null) {
                // Age is measured from now, not from safeDate; 50 hours logs as "2 days 2 hours".
                long ageMillis = new Date().getTime() - jobTrace.getStartDate().getTime();
                long ageTotalHours = ageMillis / 1000 / 60 / 60;
                log.info("age of job is " + ageTotalHours / 24 + " days " + ageTotalHours % 24 + " hours");
            }
            
            jobTrace.delete();
            
            uow.commit();
        }
        catch (Exception e) {
            log.error("Error deleting miscellaneous job " + jobTrace.getId(), e);
            try {
                // A failure while cancelling is ignored, so the original error stays the one
                // logged.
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

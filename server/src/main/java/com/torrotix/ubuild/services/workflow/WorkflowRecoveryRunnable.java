/*
 * Recovers build work that was left active when the server last stopped. init loads build requests
 * marked for recovery and workflow cases that are RUNNING, RESTARTING, WAITING_ON_AGENTS or
 * QUEUED. It detaches each one from the current unit of work and puts originating cases in the
 * request set and the rest in the workflow set. scheduleForExecution calls init and schedules run
 * one minute later. run uses one system unit of work: it fails leftover background jobs, deletes
 * preflight work with its locks, and frees locks held by finished jobs or workflows. It then
 * reruns regular requests and restarts the other workflows in recovery mode.
 */
package com.torrotix.ubuild.services.workflow;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.services.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

class WorkflowRecoveryRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(WorkflowRecoveryRunnable.class);

    final WorkflowServiceServer workflowService;

    /**
     * Filled by init and read by run. Being HashSets, they keep a request reached both through a
     * workflow case and through restoreAllForRecovery only once, provided BuildRequest's equals
     * and hashCode treat the two as equal.
     */
    private Set<WorkflowCase> workflows = new HashSet<WorkflowCase>();
    private Set<BuildRequest> requests = new HashSet<BuildRequest>();
    /**
     * Background job traces that run marks FAILED, filling in any missing start or end date.
     */
    private List<VanillaJobTrace> miscJobs = new ArrayList<VanillaJobTrace>();

    WorkflowRecoveryRunnable(WorkflowServiceServer workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * Logs through WorkflowService's logger rather than this class's own log field, which only
     * scheduleForExecution uses.
     */
    protected Logger getLogger() {
        return WorkflowService.log;
    }

    protected WorkflowServiceServer getWorkflowService() {
        return workflowService;
    }

    protected Set<WorkflowCase> getWorkflows() {
        return workflows;
    }

    protected Set<BuildRequest> getRequests() {
        return requests;
    }

    protected List<VanillaJobTrace> getMiscJobs() {
        return miscJobs;
    }

    /**
     * Must be called before run, which acts only on the collections filled here. A
     * PersistenceException from any query propagates, leaving the collections partly filled.
     */
    public void init() throws PersistenceException {
        // capture all requests that are in some active state
        BuildRequest[] requestsToRecover = BuildRequestFactory.getInstance().restoreAllForRecovery();

        // capture all executions of workflows that were active when the server quit
        WorkflowCase[] workflowsRunning = WorkflowCaseFactory.getInstance().restoreAllForStatus(WorkflowStatusEnum.RUNNING);
        WorkflowCase[] workflowsWaiting = WorkflowCaseFactory.getInstance().restoreAllForStatus(WorkflowStatusEnum.WAITING_ON_AGENTS);
        WorkflowCase[] workflowsQueued = WorkflowCaseFactory.getInstance().restoreAllForStatus(WorkflowStatusEnum.QUEUED);
        WorkflowCase[] workflowsRestarting = WorkflowCaseFactory.getInstance().restoreAllForStatus(WorkflowStatusEnum.RESTARTING);

        // sort the workflows into buckets
        for (WorkflowCase runningWorkflow : workflowsRunning) {
            // An originating workflow is recovered through its build request rather than as a
            // workflow case, so only the request is kept and detached.
            if (runningWorkflow.getWorkflow().isOriginating()) {
                // on servers it has to be a request
                BuildRequest request = runningWorkflow.getRequest();
                request.separateFromCurrentUnitOfWork();
                getRequests().add(request);
            }
            else {
                runningWorkflow.separateFromCurrentUnitOfWork();
                getWorkflows().add(runningWorkflow);
            }
        }

        // sort the workflows into buckets
        for (WorkflowCase restartingWorkflow : workflowsRestarting) {
            // Same split as for running cases; the four status loops differ only in the array they
            // read.
            if (restartingWorkflow.getWorkflow().isOriginating()) {
                // on servers it has to be a request
                BuildRequest request = restartingWorkflow.getRequest();
                request.separateFromCurrentUnitOfWork();
                getRequests().add(request);
            }
            else {
                restartingWorkflow.separateFromCurrentUnitOfWork();
                getWorkflows().add(restartingWorkflow);
            }
        }

        // sort the workflows into buckets
        for (WorkflowCase waitingWorkflow : workflowsWaiting) {
            if (waitingWorkflow.getWorkflow().isOriginating()) {
                // on servers it has to be a request
                BuildRequest request = waitingWorkflow.getRequest();
                request.separateFromCurrentUnitOfWork();
                getRequests().add(request);
            }
            else {
                waitingWorkflow.separateFromCurrentUnitOfWork();
                getWorkflows().add(waitingWorkflow);
            }
        }

        // sort the workflows into buckets
        for (WorkflowCase waitingWorkflow : workflowsQueued) {
            if (waitingWorkflow.getWorkflow().isOriginating()) {
                // on servers it has to be a request
                BuildRequest request = waitingWorkflow.getRequest();
                request.separateFromCurrentUnitOfWork();
                getRequests().add(request);
            }
            else {
                waitingWorkflow.separateFromCurrentUnitOfWork();
                getWorkflows().add(waitingWorkflow);
            }
        }

        // separate all requests from the current unit of work
        for (BuildRequest request : requestsToRecover) {
            // The recovery requests are detached too and then merged into the request set, which
            // drops any already added through a workflow case when they compare equal.
            request.separateFromCurrentUnitOfWork();
        }

        // add the requests to recover
        Collections.addAll(getRequests(), requestsToRecover);
    }

    @Override
    public void run() {
        // One system unit of work spans the whole recovery. It is committed after each step, so
        // earlier steps persist even if a later one throws.
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.createSystemUnitOfWork();

            getLogger().info("Cleaning up background jobs...");
            // One timestamp is shared by all background jobs, so every missing start or end date
            // gets the same value.
            Date date = new Date();
            for (VanillaJobTrace miscJob : getMiscJobs()) {
                miscJob.setStatus(JobStatusEnum.FAILED);
                if (miscJob.getStartDate() == null) {
                    miscJob.setStartDate(date);
                }
                if (miscJob.getEndDate() == null) {
                    miscJob.setEndDate(date);
                }
                getLogger().info("Cleaning up background job " + miscJob.getId());
            }
            getLogger().info("Cleaned up background job");
            uow.commit();

            getLogger().info("Recovering workflows.....");

            // split out requests based on whether they belong to a batch
            HashMap<Long, BuildRequest[]> batch2requests = new HashMap<Long, BuildRequest[]>();
            List<BuildRequest> delayedNonOrigList = new ArrayList<BuildRequest>();
            List<BuildRequest> delayedOrigList = new ArrayList<BuildRequest>();

            // Preflight cases are not resumed. Each one loses its workflow and job locks and is
            // deleted, with a commit per case.
            Set<WorkflowCase> workflowsRegular = new HashSet<WorkflowCase>();
            Set<WorkflowCase> workflowsPreflight = new HashSet<WorkflowCase>();
            for (WorkflowCase workflowCase : getWorkflows()) {
                if (workflowCase.isPreflight()) {
                    workflowsPreflight.add(workflowCase);
                }
                else {
                    workflowsRegular.add(workflowCase);
                }
            }

            for (WorkflowCase workflowCase : workflowsPreflight) {
                getWorkflowService().removeWorkflowAndJobLocks(workflowCase);
                workflowCase.delete();
                uow.commit();
            }

            // Locks of finished work are released after the preflight deletions and before any
            // request is rerun.
            LockManager lm = LockManagerService.getLockManager();
            
            releaseLocksForCompletedTasks(lm);


            Set<BuildRequest> requestsRegular = new HashSet<BuildRequest>();
            Set<BuildRequest> requestsPreflight = new HashSet<BuildRequest>();
            for (BuildRequest request : getRequests()) {
                if (request.isPreflight()) {
                    requestsPreflight.add(request);
                }
                else {
                    requestsRegular.add(request);
                }
            }

            // For each preflight request, any workflow case found for it loses its locks and is
            // deleted before the request itself; when no case is found, only the request is
            // deleted.
            for (BuildRequest request : requestsPreflight) {
                // remove any locks associated with the preflight
                WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
                if (workflowCase != null) {
                    getWorkflowService().removeWorkflowAndJobLocks(workflowCase);
                    workflowCase.delete();
                }
                request.delete();
                uow.commit();
            }

            // Batched requests are not run on their own. The first request seen from a batch loads
            // the whole batch context once, keyed by batch ID, and later requests of that batch
            // are skipped. For example, requests A and B with batch ID 5 produce the single entry
            // 5 -> restoreAllForContext(5).
            for (BuildRequest request : requestsRegular) {
                Long batchId = request.getRequestBatchId();
                if (batchId != null) {
                    BuildRequest[] batchRequests = batch2requests.get(batchId);
                    if (batchRequests == null) {
                        batchRequests = BuildRequestFactory.getInstance().restoreAllForContext(batchId);
                        batch2requests.put(batchId, batchRequests);
                    }
                    continue;
                }
                // Unbatched requests are split by whether their workflow is originating:
                // originating ones go through runBuild, the others through runWorkflow.
                if (request.getWorkflow().isOriginating()) {
                    delayedOrigList.add(request);
                }
                else {
                    delayedNonOrigList.add(request);
                }
            }

            // start up requests
            // requests that fail to restart are marked failed
            // start batched requests
            for (BuildRequest[] requestBatch : batch2requests.values()) {
                getLogger().debug(" requests in batch " + requestBatch.length);
                try {
                    BuildService.getInstance().runBuilds(requestBatch);
                }
                catch (Exception e) {
                    getLogger().error("Error restarting requests in batch!", e);
                    for (BuildRequest element : requestBatch) {
                        if (element != null) {
                            element.setStatus(BuildRequestStatusEnum.FAILED);
                            if (element.getStartDate() == null) {
                                element.setStartDate(new Date());
                            }
                        }
                        try {
                            uow.commit();
                        }
                        catch (PersistenceException pe) {
                            try {
                                uow.cancel();
                            }
                            catch (Exception ee) {
                            }
                        }
                    }
                }
            }

            // Each request is run on its own, so one failure marks only that request FAILED and
            // the loop continues with the next.
            for (BuildRequest request : delayedOrigList) {
                getLogger().info("Recovering " + request);
                try {
                    BuildService.getInstance().runBuild(request);
                }
                catch (Exception e) {
                    getLogger().error("Error restarting request: " + request, e);
                    if (request != null) {
                        request.setStatus(BuildRequestStatusEnum.FAILED);
                        if (request.getStartDate() == null) {
                            request.setStartDate(new Date());
                        }
                    }
                    try {
                        uow.commit();
                    }
                    catch (PersistenceException pe) {
                        try {
                            uow.cancel();
                        }
                        catch (Exception ee) {
                        }
                    }
                }
            }


            // Same handling as above, except the commit here runs only when the request is
            // non-null.
            for (BuildRequest request : delayedNonOrigList) {
                getLogger().info("Recovering " + request);
                try {
                    BuildService.getInstance().runWorkflow(request);
                }
                catch (Exception e) {
                    getLogger().error("Error restarting request: " + request, e);
                    if (request != null) {
                        request.setStatus(BuildRequestStatusEnum.FAILED);
                        if (request.getStartDate() == null) {
                            request.setStartDate(new Date());
                        }
                        try {
                            uow.commit();
                        }
                        catch (PersistenceException pe) {
                            try {
                                uow.cancel();
                            }
                            catch (Exception ee) {
                            }
                        }
                    }
                }
            }


            // Regular, non-originating workflow cases restart in recovery mode, reschedulable
            // after 2 minutes instead of the default 10.
            for (WorkflowCase wcase : workflowsRegular) {
                WorkflowExecutionParameters params = new WorkflowExecutionParameters();
                params.setRecover(true);
                params.setReschedulable(true);
                params.setRescheduleMinutesOffset(2);
                
                getWorkflowService().start(wcase.getProjectAndWorkflowName(), wcase, params);
            }
        }
        catch (Throwable t) {
            // Any throwable, errors included, stops the remaining steps and cancels the unit of
            // work; steps already committed stay persisted, and a failing cancel is ignored.
            getLogger().error("Error recovering Workflows", t);
            try {
                uow.cancel();
            }
            catch (Exception e) {
            }
        }
        finally {
            // The unit of work is closed on success or failure, and the completion message below
            // is logged in both cases.
            if (uow != null) {
                uow.close();
            }
        }

        getLogger().info("Workflow recovery complete");
    }
    
    /**
     * Runs init at once, then schedules run as a one-time event one minute after the current time.
     * A PersistenceException from init skips scheduling; either failure is only logged, so the
     * caller never sees it.
     */
    public void scheduleForExecution(Date date) {
        try {
            init();
            try {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 1);
                Scheduler.getInstance().addOneTimeEvent("Workflow Recovery", this, cal.getTime());
            }
            catch (Exception e) {
                log.error("Recovery failed to run: " + e.getMessage(), e);
            }
        }
        catch (PersistenceException e) {
            log.error("Recovery failed to run: " + e.getMessage(), e);
        }
    }
    
    /**
     * Scans every lock in the manager. A lock is released when its holder's acquirer is a JobTrace
     * or WorkflowCase whose status is non-null and done; any other acquirer type, or a null
     * status, leaves the lock held.
     */
    protected void releaseLocksForCompletedTasks(LockManager lm) {
        List<LockAcquirer> completeAcquirers = new ArrayList<LockAcquirer>();
        for (Lock lock : lm.getAllLocks()) {
            LockHolder holder = lock.getHolder();
            LockAcquirer acquirer = holder.getAcquirer();
            boolean complete = false;
            if (acquirer instanceof JobTrace) {
                JobTrace jobTrace = (JobTrace) acquirer;
                JobStatusEnum status = jobTrace.getStatus();
                if (status != null) {
                    if (status.isDone()) {
                        complete = true;
                    }
                }
            }
            else if (acquirer instanceof WorkflowCase) {
                WorkflowCase wcase = (WorkflowCase) acquirer;
                WorkflowStatusEnum status = wcase.getStatus();
                if (status != null) {
                    if (status.isDone()) {
                        complete = true;
                    }
                }
            }
            
            // An acquirer holding several done locks is added once per lock, so the two loops
            // below can handle the same acquirer more than once.
            if (complete) {
                completeAcquirers.add(acquirer);
                lock.release();
            }
        }
        
        // Abort completed acquirers still waiting for locks,
        // then release any locks they still hold.
        
        for (LockAcquirer acquirer : completeAcquirers) {
            lm.abortAcquirerWaitingForLocks(acquirer);
        }
        
        for (LockAcquirer acquirer : completeAcquirers) {
            for (Lock lock : lm.getAllLocksForLockAcquirer(acquirer)) {
                lock.release();
            }
        }
    }
}

/*
 * Deletes a project's build requests in the BUILD_LIFE_NOT_NEEDED or FAILED state whose workspace
 * date is before a cutoff. The results of two status queries are merged into a set, and requests
 * that are incomplete, lack a workspace date or are too young are filtered out. The rest are
 * sorted newest first by id and deleted one at a time, each in its own commit. An abort flag set
 * by abort0 is checked before and between deletions; failed deletions are logged and cancelled
 * without stopping the step.
 */
package com.torrotix.ubuild.step.cleanup;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class CleanupRequestsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupRequestsStep.class);
    private static final long serialVersionUID = 1L;
    
    /**
     * Only the handle's id is used, as the project key for the queries.
     */
    private Handle projectHandle;
    private Date safeDate;
    
    private volatile boolean aborted;
    
    
    public CleanupRequestsStep(Project project, Date safeDate) {
        
        this.projectHandle = Handle.valueOf(project);
        this.safeDate = safeDate;
    }


    /**
     * @see com.torrotix.ubuild.step.Step#execute(com.torrotix.ubuild.step.StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        try {
            DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
            
            log.info("Cleaning up unused Build Requests from before " + formatter.format(safeDate));
            
            List<BuildRequest> toDeleteList = new ArrayList<BuildRequest>();
            // A set merges the two query results, so a request returned by both, by BuildRequest
            // equality, appears once.
            HashSet<BuildRequest> requestSet = new HashSet<BuildRequest>();
            
            requestSet.addAll(Arrays.asList(BuildRequestFactory.getInstance()
                    .restoreBuildLifeRequests(projectHandle.getId(),
                            BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED.getName(),
                            null, null)));
            
            requestSet.addAll(Arrays.asList(BuildRequestFactory.getInstance()
                    .restoreBuildLifeRequests(projectHandle.getId(),
                            BuildRequestStatusEnum.FAILED.getName(),
                            null, null)));
            
            BuildRequest[] buildRequestArray = new BuildRequest[requestSet.size()];
            requestSet.toArray(buildRequestArray);
            
            // The checks run in order: first a null or incomplete status, then a missing workspace
            // date, then the date against the cutoff.
            for (int i = 0; i < buildRequestArray.length; i++) {
                BuildRequest buildRequest = buildRequestArray[i];
                
                if (buildRequest.getStatus() == null 
                        || !buildRequest.getStatus().isComplete()) {
                    log.info("skipping Build Request " + buildRequest.getId()
                                 + ": has not finished processing yet");
                }
                else if (buildRequest.getWorkspaceDate() == null) {
                    log.info("skipping Build Request " + buildRequest.getId()
                                 + ": has not finished processing yet");
                }
                else if (safeDate.before(buildRequest.getWorkspaceDate())) {
                    log.info("skipping Build Request " + buildRequest.getId()
                                 + ": is too young");
                }
                else {
                    toDeleteList.add(buildRequest);
                }
            }
            
            // newest requests (highest ids) first
            Collections.sort(toDeleteList, new Comparator<BuildRequest>() {
                // Sorts in descending order; compare(5, 9) returns 1, so id 9 comes before id 5.
                @Override
                public int compare(BuildRequest br0, BuildRequest br1) {
                    final int id0 = br0.getId().intValue();
                    final int id1 = br1.getId().intValue();
                    
                    if (id0 < id1) {
                        return 1;
                    }
                    if (id0 == id1) {
                        return 0;
                    }
                    return -1;
                }
            });
            
            // An abort before deletion starts returns without any callback.
            if (aborted) {
                return;
            }
            for (BuildRequest buildRequest : toDeleteList) {
                deleteBuildRequest(buildRequest);
                
                if (aborted) {
                    log.warn("Step aborted");
                    return;
                }
            }
            // Reported even if individual deletions failed, because deleteBuildRequest swallows
            // its errors.
            callback.executionComplete(JobStatusEnum.SUCCESS);
        }
        catch (PersistenceException e) {
            throw new StepExecutionException(e);
        }
    }
    
    
    /**
     * Deletes one request and commits at once. Any exception is logged and the unit of work
     * cancelled, so the next request still gets a clean unit of work.
     */
    protected void deleteBuildRequest(BuildRequest buildRequest) {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        try {
            log.info("Deleting build request " + buildRequest.getId());
            
            if (buildRequest.getDate() != null) {
                // The logged age uses the request's date, not its workspace date; for example, 26
                // hours logs as "1 days 2 hours".
                long ageMillis = new Date().getTime() - buildRequest.getDate().getTime();
                long ageTotalHours = ageMillis / 1000 / 60 / 60;
                log.info("age of request is " + ageTotalHours / 24 + " days " + ageTotalHours % 24 + " hours");
            }
            
            buildRequest.delete();
            
            uow.commit();
        }
        catch (Exception e) {
            log.error("Error deleting build request " + buildRequest.getId(), e);
            try {
                // Failure to cancel is ignored.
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
        // Only sets the flag, and execute stops at its next check, after the current deletion
        // ends.
        aborted = true;
    }
}

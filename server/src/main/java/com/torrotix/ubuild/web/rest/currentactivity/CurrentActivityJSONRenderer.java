/*
 * Builds the three JSON snapshots behind the current-activity REST views: work-directory locks
 * held on agents, schedules with their next run times, and lockable resources in use with who
 * holds them. Each method reads live state from the LockManager returned by LockManagerService, or
 * from the schedule and lockable-resource factories. Values are written through the inherited put
 * helper. A PersistenceException while restoring is logged and tolerated, so a response is still
 * produced, with fields left null or a whole list key left out. The methods share no state besides
 * the logger and can be called in any order.
 */
package com.torrotix.ubuild.web.rest.currentactivity;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.ResourceTypes;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CurrentActivityJSONRenderer extends BaseJSONRenderer {
    
    private static final Logger log =
        Logger.getLogger(CurrentActivityJSONRenderer.class);
    
    /**
     * Emits one entry per work-dir resource in every WORK_DIR lock, so a lock covering two such
     * resources yields two entries with the same acquirer. It also adds a hasSystemAdmin flag for
     * the caller.
     */
    public JSONObject agentDirLocksToJSON() throws JSONException {
        JSONObject json = new JSONObject();
        
        // get the agent information for the resources that are being used 
        LockManager lpm = LockManagerService.getLockManager();
        // Only WORK_DIR locks are fetched, yet each lock's resources are filtered by type name
        // below, so a lock's resource list is not assumed to hold only work directories.
        List<Lock> workDirLocks = lpm.getAllLocksForResourceType(ResourceTypes.WORK_DIR);
        
        JSONArray dirsJson = new JSONArray();
        
        // for each lock ...
        for (Lock lock : workDirLocks) {
            // get the resources involved
            List<Resource> resources = lock.getResources();
            for (Resource res : resources) {
                // if we are tracking this resource ...
                if (res.getType().getName().equals("workdir")) {
                    Agent agent = null;
                    String workDir = null;
                    Long id = null;
                    // These defaults mean an acquirer that is neither a JobTrace nor a
                    // WorkflowCase still reports isJobAcquired true and isWorkflowAcquired false,
                    // with a null acquirerId.
                    boolean isJobAcquired = Boolean.TRUE;
                    boolean isWorkflowAcquired = Boolean.FALSE;
                    
                    // If the agent lookup throws, both agent and workDir stay null. If only the
                    // work-dir lookup throws, just workDir is null. Either way the entry is still
                    // written, so the client sees nulls instead of a failed request.
                    try {
                        // get the agent and the workdir name
                        agent = LockableResourceFactory.getInstance().getAgentForResource(res);
                        workDir = LockableResourceFactory.getInstance().getWorkDirForResource(res);
                    }
                    catch (PersistenceException e) {
                        log.error("Could not get LockableResource", e);
                    }
                    
                    JSONObject jsonResource = new JSONObject();
                    // The ternaries avoid dereferencing a null agent left by a failed lookup.
                    put(jsonResource, "agentId", agent == null ? null : agent.getId());
                    put(jsonResource, "agentName", agent == null ? null : agent.getName());
                    put(jsonResource, "workDir", workDir);
                    
                    // get the lock acquirer for the work dir
                    LockAcquirer lockAcquirer = lock.getHolder().getAcquirer();
                    // Example: a JobTrace with id 42 gives isJobAcquired true, isWorkflowAcquired
                    // false and acquirerId 42. A WorkflowCase with id 7 gives false, true and 7.
                    if (lockAcquirer instanceof JobTrace) {
                        id = ((JobTrace)lockAcquirer).getId();
                    }
                    else if (lockAcquirer instanceof WorkflowCase) {
                        isJobAcquired = Boolean.FALSE;
                        isWorkflowAcquired = Boolean.TRUE;
                        id = ((WorkflowCase)lockAcquirer).getId();
                    }
                    put(jsonResource, "isJobAcquired", isJobAcquired);
                    put(jsonResource, "isWorkflowAcquired", isWorkflowAcquired);
                    put(jsonResource, "acquirerId", id);
                    
                    // add the resources and the acquiring job traces to the workDirsJson array
                    dirsJson.put(jsonResource);
                }
            }
        }
        put(json, "workDirs", dirsJson);
        
        // check if user has system admin permissions
        boolean hasSystemAdmin = false;
        // Any exception from the permission check leaves hasSystemAdmin false instead of failing
        // the whole response.
        try {
            hasSystemAdmin = SystemFunction.hasPermission(UBuildAction.SYSTEM_TAB);
        }
        catch (Exception e) {}
        put(json, "hasSystemAdmin", hasSystemAdmin);
                
        return json;
    }
    
    /**
     * Renders every restored schedule with its name, the simple runtime class name as its type,
     * its active flag, its next run time and its schedulables description.
     */
    public JSONObject schedulesActivityToSimpleJSON() throws JSONException {
        JSONObject json = new JSONObject();
        
        // get all schedules
        Schedule[] schedules = null;
        // On a persistence failure, schedules stays null and the "schedules" key is then left out
        // entirely, not sent as an empty array. A successful restore of no schedules does give an
        // empty array.
        try {
            schedules = ScheduleFactory.getInstance().restoreAll();
        }
        catch (PersistenceException e) {
            log.error("Could not restore schedules", e);
        }

        if (schedules != null) {
            JSONArray scheduleJson = new JSONArray();
            
            // for each schedule...
            for (Schedule schedule : schedules) {
                JSONObject jsonResource = new JSONObject();
                
                put(jsonResource, "scheduleName", schedule.getName());
                // substringAfterLast keeps the text after the last dot of the runtime class name,
                // so pkg.SomeSchedule becomes "SomeSchedule".
                put(jsonResource, "scheduleType", StringUtils.substringAfterLast(schedule.getClass().getName(), "."));
                put(jsonResource, "scheduleActive", schedule.isActive());
                
                Date nextDate = schedule.getNextOccurrence();
                // A schedule with no next occurrence gets an explicit null. Otherwise the date is
                // formatted with DateHelper's short date-time format, so the client receives text,
                // not a timestamp.
                if (nextDate == null) {
                    put(jsonResource, "scheduleNextRunDateTime", null);
                }
                else {
                    put(jsonResource, "scheduleNextRunDateTime",
                            DateHelper.getInstance().getShortDateTimeFormat().format(nextDate));
                }
                
                put(jsonResource, "schedulables", schedule.getSchedulablesDescription());
                
                // add the schedule to the json response
                scheduleJson.put(jsonResource);
            }
            put(json, "schedules", scheduleJson);
        }
        
        return json;
    }
    
    /**
     * Lists only lockable resources that currently have locks, each with a usage status and the
     * names of its current holders.
     */
    public JSONObject lockableResourcesActivityToSimpleJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray lockableResJson = new JSONArray();
        
        // get all LockableResource objects
        LockableResourceFactory factory = LockableResourceFactory.getInstance();
        LockableResource[] lockResList = null;
        
        try {
            // If restoring fails, lockResList stays null and the "lockableResources" key is
            // omitted. If the restore succeeds but nothing is locked, the key holds an empty
            // array.
            lockResList = factory.restoreAll();
        }
        catch (PersistenceException e) {
            log.error("Could not restore LockableResource", e);
        }

        // for each LockableResource ...
        if (lockResList != null) {
            LockManager lpm = LockManagerService.getLockManager();
            for (LockableResource lockRes : lockResList) {
                // check to see if there are any current locks, don't add the resource if there aren't
                List<Lock> currentLockList = lockRes.getAllCurrentLocks();
                // Resources with no current locks are skipped, so the array describes only
                // resources in use.
                if (currentLockList.size() != 0) {
                    JSONObject jsonResource = new JSONObject();
                    
                    put(jsonResource, "lockableResId", lockRes.getId());
                    put(jsonResource, "lockableResName", lockRes.getName());
                    put(jsonResource, "lockableResDesc", lockRes.getDescription());
                    
                    // add usage status
                    String useStatus = TranslateMessage.translate("LockableResourcesExclusive");
                    // The status starts as the translated exclusive text and switches to a
                    // used/max fraction only while fewer locks are held than the maximum. For
                    // example, 1 lock with a maximum of 3 gives "1/3", but 3 of 3 keeps the
                    // translated text. The count comes from the lock manager, while the skip test
                    // above used getAllCurrentLocks.
                    int numberUsed = lpm.getNumberOfLocksOnResource(lockRes);
                    int maxLockHolders = lockRes.getMaxLockHolders();
                    
                    if (numberUsed < maxLockHolders) {
                        useStatus = numberUsed + "/" + maxLockHolders;
                    }
                    
                    put(jsonResource, "lockableResUseStatus", useStatus);
                    
                    // initialize values before for loop
                    String name = null;
                    JSONArray currentLocksJson = new JSONArray();
                    
                    // add the lock's lock holders ...
                    for (Lock currentLock : currentLockList) {
                        JSONObject lockJson = new JSONObject();
                        
                        // get the lock holder
                        LockAcquirer lockAcquirer = currentLock.getHolder().getAcquirer();
                        // Only workflow holders get a canViewWorkflow key; job holders are written
                        // with a name alone.
                        boolean canViewWorkflow = true; 
                        if (lockAcquirer instanceof WorkflowCase) {
                            // add workflow information
                            WorkflowCase workflowCase = (WorkflowCase)lockAcquirer;
                            name = workflowCase.getName();
                            // The workflow id is included so the client can refer to the workflow
                            // case; job holders carry no id here.
                            put(lockJson, "id", workflowCase.getId());
                            
                            // see if this workflow is viewable
                            try {
                                // assertPermission signals denial by throwing
                                // AuthorizationRuntimeException. Catching it turns a denial into
                                // canViewWorkflow false, so the holder is still listed by name and
                                // id.
                                Authority.getInstance().assertPermission(workflowCase.getProject(), UBuildAction.PROJECT_VIEW);
                            }
                            catch (AuthorizationRuntimeException ex) {
                                canViewWorkflow = false;
                            }
                            
                            put(lockJson, "canViewWorkflow", canViewWorkflow);
                        }
                        else if (lockAcquirer instanceof JobTrace) {
                            name = ((JobTrace)lockAcquirer).getName();
                        }
                        put(lockJson, "name", name);
                        
                        currentLocksJson.put(lockJson);
                    }
                    
                    // Holders appear in the order getAllCurrentLocks returned their locks.
                    put(jsonResource, "lockableResInUseBy", currentLocksJson);
                    
                    // add json to the array
                    lockableResJson.put(jsonResource);
                }
            }
            
            // add the lockableResources list to the json response
            put(json, "lockableResources", lockableResJson);
        }
        
        return json;
    }
}

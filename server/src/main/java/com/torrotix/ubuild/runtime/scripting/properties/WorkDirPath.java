package com.torrotix.ubuild.runtime.scripting.properties;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.ResourceTypes;
import com.torrotix.ubuild.domain.lock.TemporaryResource;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.UnitOfWorkFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Script-facing accessor for the "work.dir.path" job property. Setting it first takes a lock on
 * that agent work directory, and the property changes only once the lock is held.
 */
public class WorkDirPath {
    
    private static final Logger log = Logger.getLogger(WorkDirPath.class);

    public static final String PROPERTY_NAME = 
        "work.dir.path";
    
    public static String getPath() {
        return new WorkDirPath().getWorkDirPath();
    }
    
    public static Object get() {
        return getPath();
    }
    
    public static void setPath(
            String workDirPath) throws Exception {
       setPath(workDirPath, false);
    }
    
    public static void setPath(
            String workDirPath, boolean addToWorkflow) throws Exception {
        setPath(workDirPath, addToWorkflow, false);
    }
    
    /**
     * Both flags default to false in the shorter overloads: the lock is scoped to the current job,
     * and prior work-directory locks are kept.
     */
    public static void setPath(
            String workDirPath, boolean addToWorkflow, 
            boolean releaseAllExisting) throws Exception {
        new WorkDirPath().setWorkDirPath(
                workDirPath, addToWorkflow, releaseAllExisting);
    }
    
    public String getWorkDirPath() {
        return JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
    }
    
    /**
     * Delegates through the static form, so the work runs on a fresh WorkDirPath rather than on
     * this instance.
     */
    public void setWorkDirPath(
            String workDirPath) throws Exception {
       setPath(workDirPath, false);
    }
    
    public void setWorkDirPath(
            String workDirPath, boolean addToWorkflow) throws Exception {
        setPath(workDirPath, addToWorkflow, false);
    }
    
    /**
     * Requires a current job trace running on an agent, and otherwise throws
     * IllegalStateException. Workflow scope also requires a BuildLifeJobTrace. Any failure to get
     * the lock surfaces as a plain Exception naming the path and agent.
     */
    public void setWorkDirPath(String workDirPath, boolean addToWorkflow, 
            boolean releaseAllExisting) throws Exception {
        JobTrace jt = JobTraceLookup.getCurrent();
        
        if (jt == null) {
            throw new IllegalStateException("Working directory path can not be "
                    + "set outside of the context of a job");
        }
        
        Agent agent = jt.getAgent();
        
        if (agent == null) {
            throw new IllegalStateException("Working directory path can not be "
                    + "set outside of the context of a job on a agent");
        }
        
        /**
         * Get a temporary working directory resource for the given agent
         * and agent working directory path
         */
        TemporaryResource workDirRes = getLockableResourceFactory()
            .createTemporaryResourceForAgentWorkDir(agent, workDirPath);
        
        /*
         *  Use the appropriate lock acquirer and ordering time based
         *  on what type of scope the call intends to use. 
         *  
         *  If workflow-scoped, use the WorkflowCase, ordered by its start
         *  date when available. Otherwise use the current job trace.
         */
        LockAcquirer scope = null;
        long orderingTime = 0L;
        LockManager lm = getLockManager();
        
        // A workflow-scoped lock is ranked by the workflow start date, so requests from one
        // workflow keep that order. Without a start date it falls back to the current time.
        if (addToWorkflow) {
            if (!(jt instanceof BuildLifeJobTrace)) {
                throw new IllegalStateException("Workflow scope is unavailable "
                        + "to non-workflow jobs");
            }
            
            BuildLifeJobTrace bljt = (BuildLifeJobTrace) jt;
            
            WorkflowCase wcase = bljt.getWorkflowCase();
            
            scope = wcase;
            
            if (wcase != null && wcase.getStartDate() != null) {
                orderingTime = wcase.getStartDate().getTime();
            }
            else {
                // use current time as the ordering time
                orderingTime = System.currentTimeMillis();
            }
        }
        else {
            scope = jt;
            // use current time as the ordering time
            orderingTime = System.currentTimeMillis();
        }
        
        // releaseAllExisting= true => release all existing locks on working 
        // directories for the JobTrace or WorkflowCase. 
        
        if (releaseAllExisting) {
            log.debug("Releasing all prior working directories for " + scope);
            
            // Every lock held by the scope is visited. Locks that also hold other resource types
            // keep those and drop only their work directories.
            List<Lock> existingLocks = lm.getAllLocksForLockAcquirer(scope);
            for (Lock existingLock : existingLocks) {
                releaseWorkingDirectoriesFromLock(existingLock);
            }
        }

        // Check if the agent working directory is already locked for the
        // JobTrace or WorkflowCase
        
        boolean lockAlreadyExists = isDirectoryAccessibleByJob(jt, workDirRes);
        
        // create a lock request for the working directory
        
        boolean success = lockAlreadyExists;
        // With releaseAllExisting a new request is always made, even when the directory was
        // already found held.
        if (releaseAllExisting || !lockAlreadyExists) {
            SimpleResourceRequest request = new SimpleResourceRequest(
                    orderingTime, workDirRes);
            
            // commit and close the current unit of work before acquiring the lock,
            // and open a new one for the same user afterwards
            boolean closed = false;
            UBuildUser user = null;
            UnitOfWork uow = null;
            // The unit of work is only closed when it has a connection. The finally block then
            // reopens one for the same user even if acquiring throws, so callers still find a
            // current unit of work.
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
                user = uow.getUser();
                if (uow.getConnection() != null) {
                    uow.commitAndClose();
                    closed = true;
                }
            }
            
            try {
                Lock lck = lm.acquireLock(scope, (ResourceRequest) request);
                success = (lck != null);
            }
            catch (Exception e) {
                success = false;
            }
            finally {
                if (closed) {
                    UnitOfWorkFactory.getInstance().create(user);
                }
            }
        }
            
        if (success) {
            // The property is written only after the lock is confirmed, then committed on
            // whichever unit of work is current, possibly the reopened one.
            JobTraceLookup.getCurrent().setProperty(PROPERTY_NAME, workDirPath);
            
            if (UnitOfWork.hasCurrent()) { 
                UnitOfWork.getCurrent().commit();
            }
         }
        else {
            throw new Exception(
                    "Lock not acquired for working directory: "
                    + workDirPath + " on " + agent.getName());
        }
    }
    
    /**
     * If the lock contains only WorkDir resources, release the entire lock.
     * Otherwise release the contained work directory resources
     * 
     * @param lock
     */
    protected void releaseWorkingDirectoriesFromLock(Lock lock) {
        // A lock holding only work directories, or holding no resources (0 of 0), is released
        // whole. A lock with 2 work directories and 1 other resource has just the 2 released and
        // stays held.
        List<Resource> lockResources = lock.getResources();

        List<Resource> workingDirResources = new ArrayList<Resource>();
        for (Resource resource : lockResources) {
            if (ResourceTypes.WORK_DIR.equals(resource.getType())) {
                workingDirResources.add(resource);
                
                log.info("Releasing work dir " + resource.getName());
            }
        }

        if (workingDirResources.size() == lockResources.size()) {
            lock.release();
        }
        else {
            for (Resource workDirResource : workingDirResources) {
                lock.releaseResource(workDirResource);
            }
        }
    }
    
    protected LockableResourceFactory getLockableResourceFactory() {
        return LockableResourceFactory.getInstance();
    }
    
    /**
     * True when the job itself holds the resource. For a workflow definition job, its WorkflowCase
     * holding the resource also counts.
     */
    protected boolean isDirectoryAccessibleByJob(
            JobTrace jt, Resource workDirRes) {
        LockManager lm = getLockManager();
        
         boolean lockAlreadyExists = lm.isResourceAcquired(
                 jt, workDirRes);
         
         /*
          *  The lock might be held by the WorkflowCase of a workflow
          *  definition JobTrace rather than by the JobTrace itself.
          *  If so, return true.
          */
         if (!lockAlreadyExists 
                 && jt instanceof WorkflowDefinitionJobTrace) {
             WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jt;
             lockAlreadyExists = lm.isResourceAcquired(
                     wdJobTrace.getWorkflowCase(), workDirRes);
         }
         
         return lockAlreadyExists;
    }
    
    protected LockManager getLockManager() {
        return LockManagerService.getLockManager();
    }
}

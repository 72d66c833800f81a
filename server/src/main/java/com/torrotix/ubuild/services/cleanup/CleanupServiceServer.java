/*
 * Runs the cleanup process on one background thread at a time. runCleanup loads the cleanup
 * settings and the default cleanup config, then hands them to a CleanupRunnable. The runnable
 * builds an activity tree: a root sequence whose children run asynchronously, each child a job
 * activity holding step activities for misc jobs, build requests, build lives per profile and
 * lockable resources. It turns the tree into a workflow, starts it and blocks until a
 * CleanupCompleteEvent with its own random id returns through the event service. When the run ends
 * it clears cleanupThread under the service lock, so a later call can start again.
 */
package com.torrotix.ubuild.services.cleanup;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.InMemoryCleanupWorkflowEventListener;
import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.cleanup.CleanupConfigFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.singleton.cleanup.Cleanup;
import com.torrotix.ubuild.domain.singleton.cleanup.CleanupFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.ProfileDependencyCache;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.workflow.ServiceRegistryWorkflowRuntimeLookup;
import com.torrotix.ubuild.step.cleanup.CleanupBuildLivesStep;
import com.torrotix.ubuild.step.cleanup.CleanupLockableResourcesStep;
import com.torrotix.ubuild.step.cleanup.CleanupMiscJobsStep;
import com.torrotix.ubuild.step.cleanup.CleanupRequestsStep;
import com.torrotix.ubuild.workflow.AgentlessJobTraceActivity;
import com.torrotix.ubuild.workflow.DefaultUBuildWorkflowExecutionContextFactory;
import com.torrotix.ubuild.workflow.StepActivity;
import com.torrotix.ubuild.workflow.UBuildWorkflowExecutionContextFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The cleanup service responsible for performing the cleanup tasks.
 */
public class CleanupServiceServer extends CleanupService {
    // private static fields
    //-------------------------------------------------------------------------
    
    private static final String UTF8_ELLIPSIS = "\u2026";
    
    // private fields
    //-------------------------------------------------------------------------

    private Thread cleanupThread;
    
    // public methods
    //-------------------------------------------------------------------------
    
    /**
     * Executes the build manager cleanup process.
     * @param requester
     * @return true if the cleanup was started, false otherwise.
     */
    public synchronized boolean runCleanup(Persistent requester) {
        // A non-null cleanupThread means a run is in progress. Only the runnable's finally block
        // clears it, synchronized on this same object, so overlapping calls cannot both start a
        // thread.
        boolean shouldStartCleanup = (cleanupThread == null);
        if (shouldStartCleanup) {
            Cleanup cleanup;
            CleanupConfig cleanupConfig;
            // Settings are loaded on the caller's thread, so a persistence failure reaches the
            // caller as PersistenceRuntimeException and no thread is started.
            try {
                cleanup = CleanupFactory.getInstance().restore();
                cleanupConfig = CleanupConfigFactory.getInstance().restoreDefault();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            
            cleanupThread = new Thread(new CleanupRunnable(this, cleanup, cleanupConfig, requester));
            cleanupThread.setName("Cleanup");
            // As a daemon thread, the cleanup does not keep the JVM running at shutdown.
            cleanupThread.setDaemon(true);
            cleanupThread.start();
        }
        
        // True only when this call started the thread; false means an earlier run is still going.
        return shouldStartCleanup;
    }
    
    // inner classes
    //-------------------------------------------------------------------------
    
    private static class CleanupRunnable implements Runnable {
        /**
         * 24*60*60*1000 = 86,400,000, which fits in an int; the long type makes the expiry
         * products below long arithmetic.
         */
        private static final long MS_PER_DAY = 24*60*60*1000; // milliseconds per day
        
        private final CleanupServiceServer service;
        private final Cleanup cleanup; // for LR deletion
        private final CleanupConfig cleanupConfig;
        private final Persistent requester;
        /**
         * Captured on the runCleanup caller's thread, so the misc job and build request cutoffs
         * are all measured from the same instant.
         */
        private final long cleanupTime;
        /**
         * One factory instance is shared by every job and step activity this run creates.
         */
        private final UBuildWorkflowExecutionContextFactory executionContextFactory = new DefaultUBuildWorkflowExecutionContextFactory();
        
        private CleanupRunnable(CleanupServiceServer service, Cleanup cleanup, CleanupConfig cleanupConfig, Persistent requester) {
            this.service = service;
            this.cleanup = cleanup;
            this.cleanupConfig = cleanupConfig;
            this.requester = requester;
            this.cleanupTime = System.currentTimeMillis();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            UUID workflowTraceId = null;
            try {
                // The system unit of work must exist before the restore calls below; the finally
                // block closes it only if it was created.
                UnitOfWork.createSystemUnitOfWork();
                
                log.info("Running cleanup");
                
                Date date = new Date();
                
                SequenceActivity rootActivity = new SequenceActivity("Cleanup");
                // Children of the root run asynchronously, so the job activities added below are
                // not chained one after another.
                rootActivity.setAsynchronousChildExecution(true);

                addMiscJobsAndRequestsCleanupActivities(rootActivity);
                addBuildLifeCleanupActivities(rootActivity);
                addInactiveBuildLifeCleanupActivities(rootActivity);
                
                // A value of -1 means lockable resources are never cleaned. Otherwise the cutoff
                // is that many days before now, e.g. 7 days on the 10th gives the 3rd at the same
                // time of day.
                if (cleanup.getDaysToKeepLockableResources() == -1) {
                    log.info("Not cleaning up lockable resources. Clean up is set to keep forever.");
                }
                else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_YEAR, -1 * cleanup.getDaysToKeepLockableResources());
                    addLockableResourcesCleanupActivities(rootActivity, cal.getTime());
                }

                ActivityGraph activityGraph = new ActivityGraph(rootActivity);
                
                // Create the workflow
                WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
                // createWorkflow returns a future; get() blocks until the trace id exists, and
                // that id is needed to attach listeners and to cancel.
                workflowTraceId = workflowRuntime.createWorkflow(activityGraph, null).get();
                
                // A fresh random id ties this run's completion event to its own waiter, so a
                // completion event from another run does not wake this thread.
                UUID cleanupId = UUID.randomUUID();
                CleanupWorkflowEventListener workflowListener = new CleanupWorkflowEventListener(cleanupId);
                // When this workflow completes, the listener sends a CleanupCompleteEvent carrying
                // cleanupId, which releases the wait below.
                workflowRuntime.addWorkflowEventListener(workflowTraceId, workflowListener);
                
                ServiceRegistryWorkflowRuntimeLookup runtimeLookup = new ServiceRegistryWorkflowRuntimeLookup();
                InMemoryCleanupWorkflowEventListener cleanupListener = 
                    new InMemoryCleanupWorkflowEventListener(runtimeLookup, activityGraph);
                workflowRuntime.addWorkflowEventListener(workflowTraceId, cleanupListener);
                
                // register completion listener before starting the workflow
                CleanupCompleteEventListener cleanupCompleteEventListener = new CleanupCompleteEventListener(cleanupId);
                // If the workflow finished before this registration, its completion event would be
                // missed and waitForCompletion would block indefinitely.
                EventService.getInstance().registerEventListener(cleanupCompleteEventListener);
                
                try {
                    workflowRuntime.startWorkflow(workflowTraceId);
                    
                    // wait for cleanup to finish
                    cleanupCompleteEventListener.waitForCompletion();
                }
                finally {
                    // Removal runs on every outcome, including interruption, so the event service
                    // does not keep this one-use listener.
                    EventService.getInstance().removeEventListener(cleanupCompleteEventListener);
                }
            }
            catch (InterruptedException e) {
                // The wait was interrupted while the workflow may still be running, so it is
                // cancelled if it was created.
                log.error("Clean up process interrupted.");
                
                if (workflowTraceId != null) {
                    cancelCleanupWorkflow(workflowTraceId);
                }
            }
            catch (PersistenceException e)  {
                // This path only logs; unlike the other two handlers it does not cancel the
                // workflow.
                log.error("Persistence Exception during cleanup excecution: " + e.getMessage(), e);
            }
            catch (Exception e) {
                log.error("Exception during cleanup execution: " + e.getMessage(), e);
                
                if (workflowTraceId != null) {
                    cancelCleanupWorkflow(workflowTraceId);
                }
            }
            finally {
                if (UnitOfWork.hasCurrent()) {
                    UnitOfWork.getCurrent().close();
                }
                // Clearing the field under the service's lock pairs with the synchronized
                // runCleanup; after this point a new call may start another thread.
                synchronized (service) {
                    service.cleanupThread = null;
                }
            }
        }
    
        /**
         * Cancel failures are logged and swallowed so that run's finally block still closes the
         * unit of work and clears the thread field.
         */
        protected void cancelCleanupWorkflow(UUID workflowTraceId) {
            if (workflowTraceId != null) {
                try {
                    log.error("Canceling the clean workflow...");
                    WorkflowRuntime workflowRuntime = 
                        ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
                    workflowRuntime.cancelWorkflow(workflowTraceId);
                    log.error("Cleanup workflow canceled.");
                }
                catch (Exception cancelException) {
                    log.error("Exception canceling cleanup execution.", cancelException);
                }
            }
        }
        
        /**
         * Walks the profile dependency graph in layers: it takes the current source vertices,
         * sorts them by project then workflow name, adds their activities, removes them, then
         * recomputes the sources. For edges A→B plus a lone C, the first pass adds A and C, the
         * next adds B. Profiles on a cycle never become sources, so they get no activity here.
         */
        protected void addBuildLifeCleanupActivities(Activity rootActivity) {
            BuildProfile buildProfile;
            Graph<BuildProfile> profileGraph = ProfileDependencyCache.toBuildProfileGraph();
            Vertex<BuildProfile>[] vertices = profileGraph.getSourceVertexArray();
            while (vertices != null && vertices.length > 0) {
                Arrays.sort(vertices, new BuildProfileVertexComparator());
                
                for (Vertex<BuildProfile> vertex : vertices) {
                    log.debug("originating workflows for cleanup: " + profileGraph.getVertexCount());
                    buildProfile = vertex.getData();
                    addBuildProfileBuildLifeCleanupActivities(rootActivity, buildProfile);
                    
                    profileGraph.removeVertex(vertex, false);
                }
    
                vertices = profileGraph.getSourceVertexArray();
            }
        }
        
        /**
         * Adds workflows for build profiles of inactive projects to the root activity.
         * @param rootActivity
         */
        protected void addInactiveBuildLifeCleanupActivities(Activity rootActivity) {
            // Profiles are collected first and added afterwards, so a PersistenceException while
            // reading projects or workflows adds no inactive-project activities at all.
            try {
                List<BuildProfile> inactiveProjectBuildProfileList = new ArrayList<BuildProfile>();
                
                // Collect build profiles of inactive projects.
                for (Project project : ProjectFactory.getInstance().restoreAll()) {
                    if (!project.isActive()) {
                        
                        for (Workflow workflow : WorkflowFactory.getInstance()
                                                    .restoreAllForProject(project)) {
                            // Only originating workflows contribute a build profile.
                            if (workflow.isOriginating()) {
                                BuildProfile buildProfile = workflow.getBuildProfile();
                                inactiveProjectBuildProfileList.add(buildProfile);
                            }
                        }
                    }
                }
                
                // Add build life cleanup activities to the rootActivity.
                for (BuildProfile profile : inactiveProjectBuildProfileList) {
                    addBuildProfileBuildLifeCleanupActivities(rootActivity, profile);
                }
            }
            catch (PersistenceException e)  {
                log.error("Exception during cleanup execution: " + e.toString(), e);
            }
        }

        /**
         * Adds one job for the profile's project, holding one step that cleans the profile's build
         * lives under the run's cleanup config.
         */
        protected void addBuildProfileBuildLifeCleanupActivities(
                Activity rootActivity, 
                BuildProfile profile) {
            Project project = profile.getProject();
            
            String PREFIX = "Cleanup '";
            String SUFFIX = "' Build Lives";
            // "Cleanup '" is 9 characters and "' Build Lives" is 13, so paddingLen is 22 and the
            // job name is limited to 228 characters. A longer name keeps its start and end around
            // a single ellipsis character; a shorter one is unchanged.
            int paddingLen = PREFIX.length() + SUFFIX.length();
            
            String activityName =  StringUtils.abbreviateMiddle(
                    profile.getProjectAndWorkflowName(), UTF8_ELLIPSIS, 250 - paddingLen);
            // shortens the name in the middle, keeping its beginning and end
            
            AgentlessJobTraceActivity jobActivity;
            // The job is tied to the profile's project and the requester, with Scheduled as its
            // request source.
            jobActivity = new AgentlessJobTraceActivity(
                        activityName,
                        executionContextFactory, null,
                        Handle.valueOf(project),
                        Handle.valueOf(requester), RequestSourceEnum.Scheduled);
            rootActivity.addChild(jobActivity);
            
            CleanupBuildLivesStep deleteBuildLifeStep = 
                new CleanupBuildLivesStep(cleanupConfig, profile);
            // The step name uses the full project and workflow name, unabbreviated.
            StepActivity stepActivity = new StepActivity(
                    "Cleanup Build Lives of \"" + profile.getProjectAndWorkflowName() + "\"", 
                    executionContextFactory, deleteBuildLifeStep);
            jobActivity.addChild(stepActivity);
        }
        
        /**
         * Adds one misc-jobs-and-requests job per active project, then one job with no project.
         * The project-less job gets only a misc job step; when only request cleanup is enabled it
         * gets no step.
         */
        protected void addMiscJobsAndRequestsCleanupActivities(SequenceActivity rootActivity) {
            try {
                for (Project thisProject : ProjectFactory.getInstance().restoreAllActive()) {
                    addProjectMiscJobsAndRequestsCleanupActivities(rootActivity, thisProject);
                }
                
                // jobActivity should always be created unless both misc job and request cleanup is turned off
                AgentlessJobTraceActivity jobActivity = null;
                
                // Integer.MAX_VALUE for an expiry means never clean up; the job exists whenever
                // either expiry is finite.
                if ((Integer.MAX_VALUE != cleanupConfig.getMiscExpire()) ||
                    (Integer.MAX_VALUE != cleanupConfig.getBuildRequestExpire())) {
                    jobActivity = new AgentlessJobTraceActivity(
                            "Cleanup For Misc Jobs And Requests",
                            executionContextFactory, null, null,
                            Handle.valueOf(requester), RequestSourceEnum.Scheduled);
                    rootActivity.addChild(jobActivity);
                }
                
                if (cleanupConfig.getMiscExpire() == Integer.MAX_VALUE) {
                    log.info("Skipping Misc Job Cleanup: never cleanup");
                }
                else {
                    // The cutoff is cleanupTime minus the expiry in days. For 30 days that is 30 ×
                    // 86,400,000 = 2,592,000,000 ms, more than an int holds, so the long constant
                    // keeps the product correct.
                    long safeDateMillis = cleanupTime - (cleanupConfig.getMiscExpire() * MS_PER_DAY);
                    Date safeDate = new Date(safeDateMillis);
                    
                    // Built with a null project, unlike the per-project steps.
                    CleanupMiscJobsStep cleanupMiscJobsStep = new CleanupMiscJobsStep(null, safeDate);
                    StepActivity stepActivity = new StepActivity("Delete Miscellaneous Jobs", 
                                executionContextFactory, cleanupMiscJobsStep);
                    // jobActivity is non-null here: a finite misc expiry already made the
                    // condition above true.
                    jobActivity.addChild(stepActivity);
                }

            }
            catch (PersistenceException e)  {
                log.error("Exception during cleanup execution: " + e.toString(), e);
            }
        }

        protected void addProjectMiscJobsAndRequestsCleanupActivities(Activity rootActivity, 
                Project project) {
            // The caller passes only active projects, so this check matters only for other
            // callers.
            if (!project.isActive()) {
                log.info("Skipping cleanup of inactive project '" +
                        project.getName() + "' miscellaneous jobs and requests.");
                return;
            }

            // jobActivity should always be created unless both misc job and request cleanup is turned off
            AgentlessJobTraceActivity jobActivity = null;
            
            if ((Integer.MAX_VALUE != cleanupConfig.getMiscExpire()) ||
                (Integer.MAX_VALUE != cleanupConfig.getBuildRequestExpire())) {
                jobActivity = new AgentlessJobTraceActivity(
                        "Cleanup '" + project.getName() + "' Misc Jobs And Requests",
                        executionContextFactory, null, Handle.valueOf(project), 
                        Handle.valueOf(requester), RequestSourceEnum.Scheduled);
                rootActivity.addChild(jobActivity);
            }
            
            // Each step is added only when its own expiry is finite, and either one makes the
            // condition above create jobActivity, so the addChild calls below never see null.
            if (cleanupConfig.getMiscExpire() == Integer.MAX_VALUE) {
                log.info("Skipping Misc Job Cleanup: never cleanup");
            }
            else {
                long safeDateMillis = cleanupTime - (cleanupConfig.getMiscExpire() * MS_PER_DAY);
                Date safeDate = new Date(safeDateMillis);
                
                CleanupMiscJobsStep cleanupMiscJobsStep = new CleanupMiscJobsStep(project, safeDate);
                StepActivity stepActivity = new StepActivity("Delete Miscellaneous Jobs", 
                            executionContextFactory, cleanupMiscJobsStep);
                jobActivity.addChild(stepActivity);
            }

            if (cleanupConfig.getBuildRequestExpire() == Integer.MAX_VALUE) {
                log.info("Skipping Build Request Cleanup: never cleanup");
            }
            else {
                // Same cutoff computation as for misc jobs, measured from the same cleanupTime but
                // using the build request expiry.
                long safeDateMillis = cleanupTime - (cleanupConfig.getBuildRequestExpire() * MS_PER_DAY);
                Date safeDate = new Date(safeDateMillis);
                
                CleanupRequestsStep cleanupRequestsStep = new CleanupRequestsStep(project, safeDate);
                StepActivity stepActivity = new StepActivity("Delete Unused Build Requests", 
                        executionContextFactory, cleanupRequestsStep);
                jobActivity.addChild(stepActivity);
            }
        }
        
        /**
         * Adds one job with no project holding a single step that deletes lockable resources whose
         * last use falls before lastUsedLimit.
         */
        protected void addLockableResourcesCleanupActivities(
                Activity rootActivity, 
                Date lastUsedLimit) {
            AgentlessJobTraceActivity jobActivity = new AgentlessJobTraceActivity(
                        "Cleanup Unused Lockable Resources",
                        executionContextFactory, null,
                        null, 
                        Handle.valueOf(requester), RequestSourceEnum.Scheduled);
            rootActivity.addChild(jobActivity);
            
            CleanupLockableResourcesStep cleanupStep = new CleanupLockableResourcesStep(lastUsedLimit);
            StepActivity cleanupActivity = new StepActivity("Delete Unused Lockable Resources", 
                    executionContextFactory, cleanupStep);
            jobActivity.addChild(cleanupActivity);

        }
    }
    
    /**
     * Sorts build profile vertices by project name and workflow name.
     */
    private static class BuildProfileVertexComparator implements Comparator<Vertex<BuildProfile>> {
        /**
         * Null vertices sort first; otherwise the order is project name, then workflow name.
         */
        public int compare(Vertex<BuildProfile> o1,
                           Vertex<BuildProfile> o2) {
            int result = 0;
            if (o1 == null && o2 == null) {
                result = 0;
            }
            
            if (o1 == null) {
                result = -1;
            }
            else if (o2 == null) {
                result = 1;
            }
            else {
                // Sort by project name, then workflow name.
                result = 
                    o1.getData().getProjectNamedHandle().getName().compareTo(
                    o2.getData().getProjectNamedHandle().getName());
                if (result == 0) {
                    result = 
                        o1.getData().getWorkflowNamedHandle().getName().compareTo(
                        o2.getData().getWorkflowNamedHandle().getName());
                }
            }
            
            return result;
        }
    }
}

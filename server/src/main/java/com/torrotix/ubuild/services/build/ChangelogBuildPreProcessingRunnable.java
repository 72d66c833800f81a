/*
 * Runs one revision check workflow for a build request on a worker thread and sets up how its
 * outcome is reported. run builds the revision check activity graph and creates the workflow, then
 * stores the workflow trace id on the request. It attaches a progress listener, a completion
 * listener carrying the callback and an in-memory cleanup listener, and only then starts the
 * workflow. On success, reporting is left to the completion listener. On failure, the request is
 * marked FAILED where possible, and the callback asynchronously gets a result holding the
 * exception.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.InMemoryCleanupWorkflowEventListener;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.executor.RunnableExecutionService;
import com.torrotix.ubuild.services.workflow.ServiceRegistryWorkflowRuntimeLookup;
import com.torrotix.ubuild.workflow.ActivityGraphFactory;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Runnable object that runs a workflow to determine if a repository has modifications prior to running
 * a build on the corresponding build request.
 */
class ChangelogBuildPreProcessingRunnable implements Runnable {
    
    private static final Logger log = Logger.getLogger(ChangelogBuildPreProcessingRunnable.class);
    
    
    /**
     * A handle rather than the entity, so the request is dereferenced inside the UnitOfWork that
     * run creates on the worker thread.
     */
    private final Handle /* <BuildRequest> */ buildRequestHandle;
    private final BuildPreProcessCallback callback;
    

    ChangelogBuildPreProcessingRunnable(Handle /* <BuildRequest> */ buildRequestHandle, 
            BuildPreProcessCallback callback) {
        
        this.buildRequestHandle = buildRequestHandle;
        this.callback = callback;
    }
    
    
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // One result per run; a failure records its message and exception here before the result
        // is handed to the callback.
        BuildPreProcessingResult result = new BuildPreProcessingResult();
        
        UnitOfWork uow = null;
        try {
            // Created first because the handle is dereferenced and the request is changed inside
            // it; the finally block closes it on every path.
            uow = UnitOfWork.createSystemUnitOfWork();
            BuildRequest buildRequest = (BuildRequest) buildRequestHandle.dereference();
            
            // Create the activity graph to run
            ActivityGraphFactory activityFactory = new ActivityGraphFactory();
            ActivityGraph activityGraph;
            try {
                activityGraph = activityFactory.createRevisionCheckActivityGraph(buildRequest);
            } catch (Exception e) {
                // The message is recorded on the result, and the rethrown exception reaches the
                // outer catch, which attaches it and triggers the callback.
                result.logMessage("Failed to create activity graph for revision check.");
                throw e;
            }
            
            // Run the activities
            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().
                    getInstance(WorkflowRuntime.class);
            Long buildRequestId = buildRequest.getId();            
            Future<UUID> workflowFuture = null;
            try {
                workflowFuture = workflowRuntime.createWorkflow(activityGraph, new Properties());
                
                UUID workflowTraceId = workflowFuture.get();
                // Committed before the workflow starts; ChangelogBuildPreProcessingService.abort
                // reads this property to find the workflow to pause.
                buildRequest.setPropertyValue("revision.check.trace.id", 
                        workflowTraceId.toString(), false);
                uow.commit();
                
                BuildPreProcessWorkflowEventListener listener = new BuildPreProcessWorkflowEventListener(
                        buildRequest.getId());
                workflowRuntime.addWorkflowEventListener(workflowTraceId, listener);
                        
                // Register a listener to execute provided callback
                BuildPreProcessCompleteEventListener completedPreProcessListener = 
                                new BuildPreProcessCompleteEventListener(buildRequestId, callback);                
                // Registered before startWorkflow so a listener exists before the workflow can
                // complete; on success this listener, not run, passes the result to the callback.
                EventService.getInstance().registerEventListener(completedPreProcessListener);                
                
                // Register a listener to clean up workflow after terminal state reached
                ServiceRegistryWorkflowRuntimeLookup runtimeLookup = 
                        new ServiceRegistryWorkflowRuntimeLookup();
                InMemoryCleanupWorkflowEventListener cleanupListener = 
                        new InMemoryCleanupWorkflowEventListener(
                                runtimeLookup, activityGraph);
                workflowRuntime.addWorkflowEventListener(workflowTraceId, 
                        cleanupListener);
                
                // Start the workflow
                try {
                    log.debug("Starting workflow '" + workflowTraceId 
                                + "' for revision check of build request " + buildRequestId);
                    workflowRuntime.startWorkflow(workflowTraceId);
                } catch (Exception e) {
                    // If starting fails, the completion listener is unregistered so it does not
                    // wait on a workflow that never ran; the exception then reaches the catch
                    // below.
                    EventService.getInstance().removeEventListener(completedPreProcessListener);
                    throw e;
                }
            } catch (Exception e) {
                try {
                    log.error("Error running change log pre-processing for request "  
                                + buildRequestId, e);
                    
                    try {
                        // Pending changes are cancelled first, then the FAILED status is set and
                        // committed; a PersistenceException from either step is only logged.
                        uow.cancel();
                    } catch (PersistenceException cancelException) {
                        log.error("Error cancelling UnitOfWork on failed attempt to run a revision check.", 
                                cancelException);
                    }
                    
                    try {
                        buildRequest.setStatus(BuildRequestStatusEnum.FAILED);
                        uow.commit();
                    } catch (PersistenceException requestException) {
                        log.error("Error updating request on failed attempt to run a revision check.", 
                                requestException);
                    }
                } finally {
                    // In a finally block so the callback still fires if marking the request FAILED
                    // throws.
                    result.setException(e);
                    callback(result);
                }
            }
        } catch (Exception e) {
            // Reached by failures before the workflow exists, such as creating the UnitOfWork,
            // dereferencing the handle or building the graph; the request status is not changed
            // here.
            result.setException(e);
            callback(result);
            return;
        } finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    
    /**
     * Asynchronously invoke the callback as soon as we can.
     */
    private void callback(final BuildPreProcessingResult result) {
        // Hands the callback to the execution service, so it does not run on this thread.
        RunnableExecutionService.getInstance().run(
                new Runnable() {
                    @Override
                    public void run() {
                        // Qualified to name the BuildPreProcessCallback field rather than the
                        // enclosing method of the same name.
                        ChangelogBuildPreProcessingRunnable.this.callback.callback(result);
                    }
                });
    }
}

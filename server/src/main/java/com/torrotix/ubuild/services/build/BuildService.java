package com.torrotix.ubuild.services.build;

import com.google.inject.Inject;
import com.torrotix.ubuild.UBuildRuntimeException;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;

import java.util.Collection;

public abstract class BuildService {
    
    /**
     * Filled by injection when bound. getInstance falls back to BuildServiceImplMerging only while
     * it is still null.
     */
    @Inject
    protected static BuildService instance = null;

    /**
     * @return the instance
     */
    public static synchronized BuildService getInstance() {
        // synchronized so that concurrent first calls create only one default instance.
        if (instance == null) {
            instance = new BuildServiceImplMerging();
        }
        return instance;
    }

    /**
     * Does nothing by default. Subclasses override it for startup work.
     */
    public void init() {
    }
    
    /**
     * Stop the build service.
     */
    public abstract void shutdown();

    /**
     * Add a build request to the build service.
     * 
     * @param buildRequest
     */
    public abstract void runBuild(BuildRequest buildRequest)
            throws UBuildRuntimeException, PersistenceRuntimeException;

    /**
     * Add an array of build requests to the build service.
     * 
     * @param buildRequests
     */
    public abstract void runBuilds(BuildRequest[] buildRequests)
            throws UBuildRuntimeException, PersistenceRuntimeException;

    /**
     * Run the workflow of a build request.
     * 
     * @param buildRequest
     */
    public abstract void runWorkflow(BuildRequest buildRequest)
            throws UBuildRuntimeException, PersistenceRuntimeException;

    /**
     * Abort a build request.
     * 
     * @param buildRequest
     */
    public abstract void abortBuildRequest(BuildRequest buildRequest)
            throws UBuildRuntimeException, PersistenceRuntimeException;

    /**
     * Restart a build with the default restart configuration.
     * 
     * @param request
     * @throws UBuildRuntimeException
     * @throws PersistenceRuntimeException
     */
    public void restartBuild(BuildRequest request)
            throws UBuildRuntimeException, PersistenceRuntimeException {
        
        restartBuild(request, WorkflowRestartConfig.createDefaultConfig());
    }
    
    public abstract void restartBuild(BuildRequest request, WorkflowRestartConfig config)
            throws UBuildRuntimeException, PersistenceRuntimeException;
    
    /**
     * Restart a workflow with the default restart configuration.
     * 
     * @param request
     */
    public void restartWorkflow(BuildRequest request)
            throws UBuildRuntimeException, PersistenceRuntimeException {
        
        restartWorkflow(request, WorkflowRestartConfig.createDefaultConfig());
    }
    
    /**
     * Restart a workflow with the given restart configuration.
     * 
     * @param request
     */
    public abstract void restartWorkflow(BuildRequest request, WorkflowRestartConfig config)
            throws UBuildRuntimeException, PersistenceRuntimeException;
    
    /**
     * Returns whether or not a given build request can be restarted.
     *  
     * @param request
     */
    public abstract boolean isWorkflowRestartable(BuildRequest request);
    
    
    public abstract boolean isContextRunning(Long contextId);

    /**
     * Runs the process
     */
    protected abstract void execute(BuildServiceRunner runner);
    
    /**
     * Returns the build requests the given build request is waiting for.
     */
    public abstract Collection<BuildRequest> getWaitingForRequests(BuildRequest request);
    
    public boolean isMergingRequests() {
        try {
            // Server settings are restored on each call. The checked PersistenceException is
            // rethrown unchecked, keeping its message and cause.
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            return settings.isMergingBuildRequests();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    public boolean isMergingManualRequests() {
        try {
            // Separate setting for manual requests, read and wrapped the same way as
            // isMergingRequests.
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            return settings.isMergingManualBuildRequests();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
}

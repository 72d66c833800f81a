/*
 * Collects the inputs for a ComponentProcessRequest and keeps them mainly as ids. The constructor
 * rejects null arguments, asserts execute on the resource and on the agent the resource resolves
 * to, and records the ids plus the process's relative version. Getters for the process, component,
 * resource, agent and version call reloadObjects when their object is null but its id is known,
 * and that one call refetches every referenced object with the system user set as current. The
 * setters for agent, version and the parent requests store only ids, so the matching objects
 * appear after the next reload.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

public class ComponentProcessRequestBuilder extends ProcessRequestBuilderBase {

    /**
     * The constructor assigns none of these, so each starts null and is filled only by
     * reloadObjects.
     */
    private ComponentProcess process;
    private Component component;
    private Resource resource;
    private Agent agent;
    private ApplicationProcessRequest applicationProcessRequest = null;
    private ComponentProcessRequest parentComponentProcessRequest = null;
    private Continuation continuation = null;
    private Version version = null;

    /**
     * These ids, set by the constructor or the setters, are what reloadObjects uses to fetch the
     * objects above.
     */
    private UUID componentId;
    private UUID processId;
    private UUID resourceId;
    private UUID versionId;
    private UUID applicationProcessRequestId;
    private UUID parentComponentProcessRequestId;
    private UUID agentId;
    /**
     * Relative version of the process, so a reload fetches the same snapshot that was passed in
     * rather than a newer one.
     */
    private int processVersion;
    private int depth;

    public ComponentProcessRequestBuilder(SecurityUser user, Component component, ComponentProcess process,
            Environment environment, Resource resource) {
        super(user, environment);
        // The null checks run before any id is read from these arguments.
        Check.nonNull(component, "component");
        Check.nonNull(resource, "resource");
        Check.nonNull(process, "component process");
        
        componentId = component.getId();
        processId = process.getId();
        processVersion = process.getPersistenceData().getRelativeVersion();
        resourceId = resource.getId();
        
        // Permissions are asserted at build time for the caller, and the agent comes from the
        // resource, so only its id is kept.
        resource.assertExecute();
        Agent agent = resource.resolveAgent();
        agent.assertExecute();
        agentId = agent.getId();
        
        depth = 0;
    }

    @Override
    public void reloadObjects() {
        SecurityUser currentUser = UserLookup.getUser();
        // Loads run with the system user set as current, and the finally block restores the
        // caller's user even when a load throws.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            super.reloadObjects();
    
            // Every call refetches all required objects, not only the one a getter found missing.
            component = FactoryLookup.getComponentFactory().getComponentForId(componentId);
            process = FactoryLookup.getComponentProcessFactory().getComponentProcessForId(processId, processVersion);
            resource = FactoryLookup.getResourceFactory().getResourceForId(resourceId);
            agent = FactoryLookup.getAgentFactory().getAgentForId(agentId);
            // Optional references are fetched only when their id was set; otherwise the cached
            // field keeps its value.
            if (versionId != null) {
                version = FactoryLookup.getVersionFactory().getVersionForId(versionId);
            }
            if (applicationProcessRequestId != null) {
                applicationProcessRequest = FactoryLookup.getDeployRuntimeFactory().getApplicationProcessRequest(
                        applicationProcessRequestId);
            }
            if (parentComponentProcessRequestId != null) {
                parentComponentProcessRequest = FactoryLookup.getDeployRuntimeFactory().getComponentProcessRequest(
                    parentComponentProcessRequestId);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    public ComponentProcess getComponentProcess() {
        // A null process with a known id triggers a full reload, so this getter may also refresh
        // the other cached objects.
        if (process == null && processId != null) {
            reloadObjects();
        }
        return process;
    }
    
    public Component getComponent() {
        if (component == null && componentId != null) {
            reloadObjects();
        }
        return component;
    }

    public Resource getResource() {
        if (resource == null && resourceId != null) {
            reloadObjects();
        }
        return resource;
    }

    public Agent getAgent() {
        if (agent == null && agentId != null) {
            reloadObjects();
        }
        return agent;
    }

    public void setApplicationProcessRequest(ApplicationProcessRequest applicationProcessRequest,
            Continuation continuation) {
        // Only the id is kept, and getApplicationProcessRequest does not reload, so it returns
        // null until some other getter or caller runs reloadObjects; the continuation is stored
        // even when the request is null.
        if (applicationProcessRequest != null) {
            this.applicationProcessRequestId = applicationProcessRequest.getId();
        }
        this.continuation = continuation;
    }

    public void setContinuation(Continuation continuation) {
        this.continuation = continuation;
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
        return applicationProcessRequest;
    }

    public void setParentComponentProcessRequest(ComponentProcessRequest parentComponentProcessRequest) {
        // A null argument is ignored, keeping any id set earlier; the object itself appears only
        // after a reload.
        if (parentComponentProcessRequest != null) {
            this.parentComponentProcessRequestId = parentComponentProcessRequest.getId();
        }
    }

    public ComponentProcessRequest getParentComponentProcessRequest() {
        return parentComponentProcessRequest;
    }

    public Continuation getContinuation() {
        return continuation;
    }
    
    public void setAgent(Agent agent) {
        Check.nonNull(agent);
        // Clearing the cached agent makes the next getAgent call reload using the new id.
        this.agentId = agent.getId();
        this.agent = null;
    }

    public void setVersion(Version version) {
        // A null version is ignored, so an earlier version stays in place.
        if (version != null) {
            this.versionId = version.getId();
            this.version = null;
        }
    }

    public Version getVersion() {
        if (version == null && versionId != null) {
            reloadObjects();
        }
        return version;
    }

    public void setDepth(int depth) {
        // Starts at 0 from the constructor.
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }
}

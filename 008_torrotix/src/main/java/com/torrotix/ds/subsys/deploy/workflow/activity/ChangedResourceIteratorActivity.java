/*
 * Chooses which resources of a deployment environment a workflow step iterates over. It starts
 * from resources mapped to the activity's component and keeps those that pass an agent and tag
 * filter and that the current deployment actually changed. The constructor records the component,
 * monitored component ids, monitor tag, selection mode and tag as string properties, and the
 * getters parse them back. A runtime property of the execution context can override the component
 * id. execute keeps the context in a field for the length of the call, and getResourceList reads
 * that field, so it only works while execute runs.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ChangedResourceIteratorActivity extends AbstractResourceIteratorActivity {

    private static final Logger log = Logger.getLogger(ChangedResourceIteratorActivity.class);

    private static final long serialVersionUID = 0L;
    /**
     * Holds the enum constant's name, which getResourceSelectionMode reads back with valueOf.
     */
    private static final String RESOURCE_SELECTION_MODE = "resource.selection.mode";
    
    /**
     * ALL_MAPPED_RESOURCES keeps every filtered resource once any monitored component changed
     * anywhere. ONLY_WHERE_COMPONENTS_CHANGED keeps a resource only when a monitored change lies
     * under its root agent resource, and is the default when no mode was stored.
     */
    public enum ResourceSelectionMode {
        ONLY_WHERE_COMPONENTS_CHANGED,
        ALL_MAPPED_RESOURCES
    }

    /**
     * Comma-separated UUID strings of the components to monitor, written by the constructor and
     * split by getComponentIdsToMonitor.
     */
    public static final String COMPONENT_IDS = "component.ids";
    
    /**
     * Holds the UUID of a tag whose components are monitored when no component ids were given.
     */
    public static final String COMPONENT_MONITOR_TAG = "monitorTag";
    
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";

    // Only set while execute() is running
    private ExecutionContext executionContext;
    
    public ChangedResourceIteratorActivity(UUID id) {
        super(id);
        // Installs the same fault handler as the other constructor but sets no properties, so the
        // getters return null or the default mode until properties exist.
        faultHandler = new ActivityFaultHandler(log);
    }
    
    public ChangedResourceIteratorActivity(String name, Component component,
            List<Component> components, ResourceSelectionMode selectionMode, Tag tag, Tag monitorTag, String preconditionScript) {
        super(name, preconditionScript);
        faultHandler = new ActivityFaultHandler(log);
        
        // A null component, selection mode, tag or monitor tag leaves its property unset; the
        // getters then return null or the default mode.
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }

        if (selectionMode != null) {
            setProperty(RESOURCE_SELECTION_MODE, selectionMode.toString());
        }
        // components must be non-null. Example: components with ids a and b give "a,b"; an empty
        // list stores an empty string, which getComponentIdsToMonitor reads as no ids.
        String componentIds = "";
        for (Component checkComponent : components) {
            if (componentIds.length() > 0) {
                componentIds += ",";
            }
            componentIds += checkComponent.getId().toString();
        }
        setProperty(COMPONENT_IDS, componentIds);

        if (tag != null) {
            setProperty("activity.tag.id", tag.getId().toString());
        }
        if (monitorTag != null) {
            setProperty(COMPONENT_MONITOR_TAG, monitorTag.getId().toString());
        }
    }
    
    /**
     * Synchronized because the context is kept in an instance field, so a second concurrent
     * execute on the same instance waits instead of overwriting it; the finally clears the field
     * even when the superclass throws.
     */
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        setExecutionContext(executionContext);
        
        try {
            return super.execute(executionContext);
        }
        finally {
            setExecutionContext(null);
        }
    }
    
    public UUID getComponentId() {
        UUID result = null;

        String compId = null;
        
        // A component id set as a runtime property of the running context wins over the stored one
        // and is written back into the stored property, so later calls outside execute return the
        // same id.
        if (this.executionContext != null) {
            compId = executionContext.getRuntimeProperty("activity.component.id");
            
            if (compId != null) {
                setProperty("activity.component.id", compId);
            }
        }
        
        if (compId == null) {
            compId = getProperty("activity.component.id");
        }
        
        if (compId != null) {
            result = UUID.fromString(compId);
        }
        
        return result;
    }

    public Component getComponent() {
        Component result = null;

        // The factory lookup runs in its own transaction, ended in finally with no commit; the
        // result is null when no component id is available.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UUID id = getComponentId();
            if (id != null) {
                result = getComponentFactory().getComponentForId(id); 
            }
        }
        finally {
            txman.end();
        }
        return result;
    }
    
    /**
     * The getComponentsToMonitor() method gets a list of components whose changes
     * in the current deployment to a particular environment generate matching
     * resources for this activity.  If the user didn't specify any particular
     * component as an input, the resources will be matched if any component
     * installed there changed in that deployment.
     */
    public List<Component> getComponentsToMonitor() {
        List<Component> result = new ArrayList<Component>();

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<UUID> componentIds = getComponentIdsToMonitor();
            Tag tag = getComponentTagToMonitor();
            
            // Prefer componentIds to tag.
            
            if (!componentIds.isEmpty()) {
                for (UUID componentId : componentIds) {
                    result.add(getComponentFactory().getComponentForId(componentId));
                }
            } 
            else if (tag != null) {
                result.addAll(getComponentFactory().getComponentsForTag(tag, false));
            }
        }
        finally {
            txman.end();
        }
        
        return result;
    }

    public List<UUID> getComponentIdsToMonitor() {
        List<UUID> result = new ArrayList<UUID>();

        String componentIds = getProperty(COMPONENT_IDS);
        if (!StringUtils.isEmpty(componentIds)) {
            // Empty segments are skipped, so "a,,b" yields two ids; a segment that is not a UUID
            // makes UUID.fromString throw IllegalArgumentException.
            for (String componentIdString : componentIds.split(",")) {
                if (!StringUtils.isEmpty(componentIdString)) {
                    result.add(UUID.fromString(componentIdString));
                }
            }
        }
        
        return result;
    }
    
    public Tag getComponentTagToMonitor() {
        Tag result = null;

        String tagProperty = getProperty(COMPONENT_MONITOR_TAG);
        if (tagProperty != null) {
            // Unlike getComponent, this lookup opens no transaction itself; getComponentsToMonitor
            // calls it inside its own.
            result = getTagFactory().getTagForId(UUID.fromString(tagProperty));
        }
        
        return result;
    }
    
    public ResourceSelectionMode getResourceSelectionMode() {
        String modeStringValue = getProperty(RESOURCE_SELECTION_MODE);
        ResourceSelectionMode result = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;

        if (modeStringValue != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            result = ResourceSelectionMode.valueOf(modeStringValue);
        }
        
        return result;
    }

    public UUID getTagId() {
        UUID result = null;

        String tagIdString = getProperty("activity.tag.id");
        
        // Falls back to the activity.role.id property when activity.tag.id is absent.
        if (tagIdString == null) {
            tagIdString = getProperty("activity.role.id");
        }
        
        if (tagIdString != null) {
            result = UUID.fromString(tagIdString);
        }
        
        return result;
    }
    
    public Tag getTag() {
        Tag result = null;

        UUID tagId = getTagId();
        if (tagId != null) {
            result = getTagFactory().getTagForId(tagId);
        }
        
        return result;
    }

    @Override
    public void setChildContextRuntimeProperties(ExecutionContext childContext, Resource resource) {
        Component component = getComponent();
        // Assumes a component id can be found: getComponent returns null when none is set, and
        // dereferencing it here would then throw.
        childContext.setRuntimeProperty("activity.component.id", component.getId().toString());
        
        // Note: The tag ID is being passed along to the next stage but
        //       it isn't actually required since the resource
        //       matching has already been performed by this point.
        UUID tagId = getTagId();
        if (tagId != null) {
            childContext.setRuntimeProperty("activity.tag.id", tagId.toString());
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.workflow.activity.AbstractResourceIteratorActivity#getResourceList(com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest)
     */
    @Override
    public List<Resource> getResourceList(ApplicationProcessRequest request) {
        
        // Works in three stages: resources mapped to this activity's component in the request's
        // environment are filtered by agent and tag, then the changes made by this deployment are
        // collected, and finally the selection mode decides which filtered resources are returned.
        Environment environment = request.getEnvironment();
        Tag tag = getTag();

        List<Resource> resourceList = new ArrayList<Resource>();
        List<Resource> resources;
        {
            List<Component> componentsToGetResources = new ArrayList<Component>();
            componentsToGetResources.add(getComponent());
            resources = environment.getResourcesForComponents(componentsToGetResources);
        }
        for (Resource resource : resources) {
            // agent check
            Agent agent = resource.resolveAgent();
            // Reads the field set by execute, so this method must run while execute is in
            // progress; when agent.id is empty, every agent passes isAgentValid.
            String agentIdString = executionContext.getRuntimeProperty("agent.id");
            if (isAgentValid(agent, agentIdString)) {
                if (isResourceActiveWithTag(tag, resource)) {
                    resourceList.add(resource);
                }
            }
        }
        
        /*
         * Now we have a list of potentially valid resources.  Remove the ones
         * which didn't have a new deployment in the current process.
         */
        
        List<Component> componentList = getComponentsToMonitor();
        // No monitored components configured means every component of the environment's
        // application counts as monitored.
        if (componentList.isEmpty()) {
            componentList = environment.getApplication().getComponentList();
        }
        
        // A set gives fast contains checks in the loops below; matching relies on the equality of
        // Component objects.
        Set<Component> components = new HashSet<Component>(componentList);
        ApplicationProcess process = request.getApplicationProcess();
        
        // Without a snapshot, build a transient one from the request's versions.
        Snapshot snapshot = request.getSnapshot();
        // Without a snapshot, the request's versions are placed in a transient snapshot with a
        // random name, so the process can still compute inventory changes against it.
        if (snapshot == null) {
            snapshot = getSnapshotFactory().createTransientSnapshot(
                                                request.getApplication(), 
                                                "snapshot-" + UUID.randomUUID().toString());

            // Now, let's go add each of the versions
            for (Version version : request.getVersionList()) {
                snapshot.addVersion(version);
            }
        }

        // Second check - All the resources that generate new changes anywhere.
        // This just gives us a list of changes over the previous snapshot. 
        List<ResourceInventoryChange> changes = process.getResourceInventoryChanges(environment, snapshot, request.isOnlyChanged());
        
        // Inventory entries already recorded for this request are appended as ADD changes, with
        // resource, version and component each looked up by id, so they count in both selection
        // modes; this adds to the list returned by getResourceInventoryChanges.
        List<ResourceInventoryEntry> requestChanges = getDeployInventoryFactory().getResourceEntriesForApplicationRequest(request);
        for (ResourceInventoryEntry change : requestChanges) {
            UUID resourceId = change.getResourceUuid();
            UUID versionId = change.getVersionUuid();
            UUID componentId = change.getComponentUuid();
            Resource resource = getResourceFactory().getResourceForId(resourceId);
            Version version = getDeployConfigFactory().getVersionForId(versionId);
            Component changeComponent = getComponentFactory().getComponentForId(componentId);
            
            changes.add(new ResourceInventoryChange(resource, null, changeComponent, null, version,
                    InventoryChange.ChangeType.ADD));
        }

        // Final list of resources to return.
        List<Resource> finalResourceList = new ArrayList<Resource>();
        
        ResourceSelectionMode resourceSelectionMode = getResourceSelectionMode();
        // Example for this mode: if one change belongs to a monitored component, every resource in
        // resourceList is returned and the loop stops; with no such change the result is empty.
        if (resourceSelectionMode == ResourceSelectionMode.ALL_MAPPED_RESOURCES) {
            
            // Here, we want to search to see if any of the components that
            // changed apply.  But, we don't want to necessarily search through
            // every resource.  If any of the components changed, let's just
            // include all resources.  
            
            for (ResourceInventoryChange change : changes) {
                if (components.contains(change.getComponent())) {
                    finalResourceList.addAll(resourceList);
                    break;
                }
            }
        }
        else {
            for (Resource resource : resourceList) {
                // Only pick the resource if there are changes of a monitored
                // component somewhere under its root agent resource.
                Resource rootAgentResource = resource.getRootAgentResource();

    
                for (ResourceInventoryChange change : changes) {
                    // A resource whose root agent resource is null is never kept in this mode.
                    // Otherwise it is kept at the first change that lies in the root's recursive
                    // child list and belongs to a monitored component, and the break stops it
                    // being added twice.
                    if (rootAgentResource != null) {
                        if (rootAgentResource.getRecursiveChildList().contains(change.getResource())) {
                            if (components.contains(change.getComponent())) {
                                finalResourceList.add(resource);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        return finalResourceList;
    }

    protected boolean isResourceActiveWithTag(Tag tag, Resource resource) {
        // A null tag turns the tag check off, leaving only the active check.
        return (resource.isActive() && (tag == null || resource.hasTag(tag)));
    }
    
    protected boolean isAgentValid(Agent agent, String agentIdString) {
        // Example: with agentIdString empty every resource passes, even one with a null agent;
        // with an id set, the resource's agent must exist and its id string must equal that value.
        return (StringUtils.isEmpty(agentIdString) || (agent != null && agent.getId().toString().equals(agentIdString)));
    }

    void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    /**
     * Factories are looked up through FactoryLookup on each call rather than held in fields.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
}

/*
 * Workflow activity that starts a component process as a child request on one agent and resumes
 * when that child workflow ends. Its configuration is held in string properties: a component,
 * template and process id or a process name, the allowFailure flag, and process property values
 * stored under a "p:" prefix. execute resolves the request, snapshot, component, process, resource
 * and agent inside its own transaction. It builds a ComponentProcessRequestBuilder with resolved
 * and secure-marked properties and queues it on a per-thread Batcher, which submits the queued
 * builders in one asynchronous batch after commit. The builder's continuation names
 * workflowFinished, which links the child's property sheet to this context, records failures and
 * then fails, tolerates the failure or cancels; cancel stops the child workflow by its trace id.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.ReadableApplication;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.workflow.NestedWorkflowHelper;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

public class RunComponentProcessActivity 
extends AbstractRunProcessActivity
implements ComponentInformer {

    /**
     * Property key holding "true" or "false"; isAllowFailure reads a missing value, or any text
     * other than a case-insensitive "true", as false.
     */
    public static final String ALLOW_FAILURE = "allowFailure";
    public static final String RUNTIME_CHILD_WORKFLOW_TRACE_ID =  "childWorkflowTraceId";
    private static final Logger log = Logger.getLogger(RunComponentProcessActivity.class);

    private static final long serialVersionUID = 0L;
    
    /**
     * Collects the builders queued on one thread so that they are submitted together in a single
     * call. The post-commit runnable performs the submission and the finally runnable drops the
     * thread-local reference, so the next queued builder on this thread starts a new Batcher.
     */
    static class Batcher {
        
        List<ComponentProcessRequestBuilder> batch = new ArrayList<ComponentProcessRequestBuilder>();
        
        void add(ComponentProcessRequestBuilder r) {
            batch.add(r);
        }
        
        /**
         * Submits the whole list in one asynchronous call; the list itself is never cleared,
         * because the Batcher instance is discarded afterwards.
         */
        void executeBatch() {
            DeployService.getInstance().submitComponentProcessRequestAsyncBatch(batch);
        }
        
        /**
         * Clears the shared static thread-local rather than this instance's list, so later queuing
         * on this thread creates and registers a new Batcher.
         */
        void completeBatch() {
            batcher.set(null);
        }
        
        /**
         * Wrapped as a Runnable so the execution context can run the submission as post-commit
         * work, after the transaction opened in execute has committed.
         */
        Runnable getPostCommitWork() {
            return new Runnable() {
                public void run() {
                    executeBatch();
                }
            };
        }
        
        Runnable getFinallyWork() {
            return new Runnable() {
                public void run() {
                    completeBatch();
                }
            };
        }
    }
    
    /**
     * At most one Batcher per thread; set by queueComponentProcessRequestCreation and cleared by
     * the Batcher's finally work or by clearBatcherForTest.
     */
    private static final ThreadLocal<Batcher> batcher = 
        new ThreadLocal<Batcher>();
    
    /**
     * Receives every fault raised while this activity runs, via handleFault.
     */
    private final ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(log);
    
    /**
     * Loaded lazily by getComponentProcessLatestVersion and reused afterwards; transient, so it is
     * not serialized with the activity and is loaded again after deserialization.
     */
    private transient ComponentProcess componentProcessLatestVersion;

    /**
     * Cache filled once by getAvailableComponents; transient like the process cache above.
     */
    private transient List<Component> components;

    public RunComponentProcessActivity(UUID id) {
        super(id);
    }

    /**
     * Configures the process by name only; each entry of properties is stored under "p:" plus its
     * key, so key "port" becomes property "p:port". properties is iterated and must not be null.
     */
    public RunComponentProcessActivity(
            String name, 
            String componentProcessName, 
            boolean allowFailure,
            Map<String, String> properties) {
        super(name);

        setProperty("activity.componentProcess.name", componentProcessName);
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));

        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }

    /**
     * The process and component ids are stored only when both arguments are non-null; otherwise
     * execute takes the component from the "activity.component.id" runtime property and the
     * process must come from a configured id or name set elsewhere.
     */
    public RunComponentProcessActivity(
            String name, 
            Component component, 
            ComponentProcess componentProcess, 
            boolean allowFailure,
            Map<String, String> properties) {
        super(name);
        
        if ((component != null) && (componentProcess != null)) {
            setProperty("activity.componentProcess.id", componentProcess.getId().toString());
            setProperty("activity.component.id", component.getId().toString());
        }
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));

        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }

    /**
     * Template variant: no component id is stored, so getConfiguredComponent returns null, execute
     * takes the component from the runtime property, and the process id is resolved against this
     * template.
     */
    public RunComponentProcessActivity(
        String name, 
        ComponentTemplate template, 
        ComponentProcess componentProcess, 
        boolean allowFailure,
        Map<String, String> properties) {
        super(name);

        if ((template != null) && (componentProcess != null)) {
            setProperty("activity.componentProcess.id", componentProcess.getId().toString());
            setProperty("activity.component.template.id", template.getId().toString()); 
        }

        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));

        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    /**
     * Returns null when the property is absent; a malformed id makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public UUID getConfiguredComponentId() {
        String idString = getProperty("activity.component.id");
        UUID result = null;
        if (idString != null) {
            result = UUID.fromString(idString);
        }
        return result;
    }

    /**
     * Loads the component from its factory on every call; nothing is cached here.
     */
    public Component getConfiguredComponent() {
        Component component = null;

        UUID componentId = getConfiguredComponentId();
        if (componentId != null) {
            component = getComponentFactory().getComponentForId(componentId);
        }

        return component;
    }

    public UUID getConfiguredComponentTemplateId() {
        String idString = getProperty("activity.component.template.id");
        UUID result = null;
        if (idString != null) {
            result = UUID.fromString(idString);
        }
        return result;
    } 

    public ComponentTemplate getConfiguredComponentTemplate() {
        ComponentTemplate componentTemplate = null;

        UUID componentTemplateId = getConfiguredComponentTemplateId();
        if (componentTemplateId != null) {
            componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
        }

        return componentTemplate;
    }

    public String getConfiguredComponentProcessName() {
        return getProperty("activity.componentProcess.name");
    }

    /**
     * @return configured name if present, otherwise the latest version name of the configured component process
     */
    public String getComponentProcessLatestVersionName() {
        // A configured name takes precedence over the id; when neither is set,
        // getComponentProcessLatestVersion returns null and the getName call throws a
        // NullPointerException.
        String compProcName = getConfiguredComponentProcessName();
        if (compProcName == null) {
            compProcName = getComponentProcessLatestVersion().getName();
        }
        return compProcName;
    }

    /**
     * @return configured name if present, otherwise the name of the configured component process for the given snapshot
     */
    public String getComponentProcessName(Snapshot snapshot) {
        String compProcName = getConfiguredComponentProcessName();
        if (compProcName == null) {
            compProcName = getComponentProcess(snapshot).getName();
        }
        return compProcName;
    }

    /**
     * Null when no process id has been configured, which is the case for activities built with a
     * process name.
     */
    public UUID getConfiguredComponentProcessId() {
        UUID result = null;
        String compProcId = getProperty("activity.componentProcess.id");
        if (compProcId != null) {
            result = UUID.fromString(compProcId);
        }
        return result;
    }

    /**
     * The template used for the lookup comes from the configured component when there is one, else
     * from the configured template. The result is cached, so a later setComponentProcessId does
     * not change what this returns once it has loaded; with no configured id it returns null and
     * leaves the cache empty.
     */
    public ComponentProcess getComponentProcessLatestVersion() {
        UUID componentProcessId = getConfiguredComponentProcessId();
        if ((componentProcessLatestVersion == null) && (componentProcessId != null)) {
            Component component = getConfiguredComponent();
            ComponentTemplate template;
            if (component != null) {
                template = component.getComponentTemplate();
            }
            else {
                template = getConfiguredComponentTemplate();
            }
            componentProcessLatestVersion = getComponentProcessFactory()
                .getComponentProcessForId(template, componentProcessId);
        }
        return componentProcessLatestVersion;
    }

    /**
     * With a null snapshot the latest version is returned unchanged; otherwise the version pinned
     * for its path by the snapshot.
     */
    public ComponentProcess getComponentProcess(Snapshot snapshot) {
        ComponentProcess result = getComponentProcessLatestVersion();

        if (snapshot != null) {
            result = getComponentProcessSnapshotWants(result, snapshot);
        }

        return result;
    }

    /**
     * Boolean.valueOf maps null and any text but a case-insensitive "true" to false, so only an
     * explicit "true" permits failure.
     */
    public boolean isAllowFailure() {
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(ALLOW_FAILURE)));
    }

    /**
     * Convenience overloads start with an empty set of already-filled activities and, here, no
     * snapshot.
     */
    public PropSheetDefTree getUnfilledProperties(Application application) {
        return getUnfilledProperties(application, null, new HashSet<UUID>());
    }

    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot) {
        return getUnfilledProperties(application, snapshot, new HashSet<UUID>());
    }

    /**
     * Two modes. With a configured process, the tree is that process's unfilled properties minus
     * the names already set on this activity. Without one but with an application, one subtree is
     * added per available component for which a process is found by name, labelled with the
     * component's name. With neither, the result is an empty tree named after the activity.
     */
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot, Set<UUID> filledActivities) {
        ComponentProcess componentProcess = getComponentProcessLatestVersion();
        PropSheetDefTree result = new PropSheetDefTree(getName(), null);

        if (componentProcess != null) {
            if (snapshot != null) {
                // Reloads the same process at the configuration version the snapshot records for
                // the process's persistence path.
                componentProcess =
                    getComponentProcessFactory().getComponentProcessForId(
                        getComponentProcessLatestVersion().getId(),
                        snapshot.getConfigurationVersionForPath(
                            getComponentProcessLatestVersion().getPersistenceData().getPath()));
            }

            result = componentProcess.getUnfilledProperties(getName(), snapshot, filledActivities);

            // Properties set on this activity are taken as filled; "p:port" is stripped to "port"
            // before being ignored, and names without the prefix are ignored as they stand.
            for (String propValueName : getPropertyNames()) {
                if (propValueName.startsWith("p:")) {
                    propValueName = propValueName.substring(2);
                }

                result.ignoreProperty(propValueName);
            }
        }
        else if (application != null) {
            // Components for which no process was found are skipped, so they contribute no
            // subtree.
            List<Component> components = getAvailableComponents(application);
            Map<Component, ComponentProcess> componentProcessMap = 
                getComponentProcessForComponents(components);

            for (Component component : components) {
                componentProcess = componentProcessMap.get(component);
                if ((snapshot != null) && (componentProcess != null)) {
                    componentProcess = getComponentProcessFactory().getComponentProcessForId(
                        componentProcess.getId(), snapshot.getConfigurationVersionForPath(
                            componentProcess.getPersistenceData().getPath()));
                }

                if (componentProcess != null) {
                    result.addPropSheetDefTree(componentProcess.getUnfilledProperties(
                        component.getName(), snapshot, filledActivities));
                }
            }
        }

        return result;
    }

    /**
     * Runs in its own transaction, started with forceBegin and always ended with forceEnd. It
     * returns CLOSED when the activity is not needed (component not in the application, agent
     * offline, process deleted) and EXECUTING once a child request has been queued; any exception
     * skips the commit.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        ExecutionStatus result;
        try {
            // FlushMode.COMMIT keeps Hibernate from flushing pending changes before queries, so
            // nothing is written until the commit below.
            txman.getSession().setFlushMode(FlushMode.COMMIT);
            // The request lookups run as the system user; the user is then switched to the user
            // who made the request so that later checks apply that user's permissions.
            UserLookup.setUser(UserLookup.getSystemUser());

            ComponentProcessRequest compRequest = null;
            ReadableApplication application = null;
            // get outer most snapshot
            Snapshot snapshot = null;
            int depth = NestedWorkflowHelper.getDepth(executionContext);
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            ApplicationProcessRequest request;
            Environment environment;
            // The activity runs under either an application process request or a component process
            // request. In the second case the parent application request can be null, and then no
            // snapshot and no application check apply.
            if (requestIdString != null) {
                UUID requestId = UUID.fromString(requestIdString);
                request = getDeployRuntimeFactory().getApplicationProcessRequestWithoutSecurity(requestId);
                UserLookup.setUser(request.getUser());
                // it is possible that there is an app request but no app
                Application tempApp = request.getApplication();
                // The application is taken from the runtime cache; it stays null when the request
                // has no application, which disables the componentNotInApp check below.
                application = RuntimeCacheLookup.getApplicationCache().getCached(tempApp);
                environment = request.getEnvironment();
            }
            else {
                String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
                UUID compRequestId = UUID.fromString(compRequestIdString);
                compRequest = 
                    getDeployRuntimeFactory().getComponentProcessRequestWithoutSecurity(compRequestId);
                UserLookup.setUser(compRequest.getUser());
                request = compRequest.getParentRequest();
                environment = compRequest.getEnvironment();
            }
            if (request != null) {
                snapshot = request.getSnapshot();
            }

            // A configured component takes precedence; otherwise the component id must be present
            // as a runtime property of this execution.
            Component component = getConfiguredComponent();
            if (component == null) {
                String componentIdString = executionContext.getRuntimeProperty("activity.component.id");
                UUID componentId = UUID.fromString(componentIdString);
                component = getComponentFactory().getComponentForId(componentId);
            }

            // once we are here... 
            // if a snapshot was specified at request, 
            // then we must use it for the current snapshot
            ComponentProcess componentProcess;
            String componentProcessName = getConfiguredComponentProcessName();
            // Without a configured name the process comes from the configured id, pinned to the
            // snapshot. With a name, it is found by metadata for the resolved component, pinned to
            // the snapshot, and the resulting id is recorded so later steps use that exact
            // version.
            if (componentProcessName == null) {
                componentProcess = getComponentProcess(snapshot);
            }
            else {
                ComponentProcess latestComponentProcess = getComponentProcessFactory().
                    getComponentProcessForNameByMetadata(component, componentProcessName);
                componentProcess = getComponentProcessSnapshotWants(latestComponentProcess, snapshot);
                // record the id of the desired snapshot version of the process
                executionContext.setRuntimeProperty("activity.componentProcess.id", 
                        componentProcess.getId().toString());
            }

            // The role check is made for the user switched in above, not for the system user.
            if (!componentProcess.userCanExecute(component)) {
                throw new RuntimeException("User was not in the proper role in order to run this process.");
            }
            String agentIdString = executionContext.getRuntimeProperty("agent.id");

            String agentPoolIdString = executionContext.getRuntimeProperty("activity.agent.pool.id");
            
            String resourceIdString = executionContext.getRuntimeProperty("activity.resource.id");
            UUID resourceId = UUID.fromString(resourceIdString);
            
            // turn off security just to get the resource
            SecurityUser currentUser = getUser();
            // The resource is read as the system user, and the previous user is restored in
            // finally even if the lookup throws; assertExecute then checks that the restored user
            // may run on it.
            Resource resource = null;
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                resource = getResourceFactory().getResourceForId(resourceId);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
            
            executionContext.setRuntimeProperty("activity.resource.id", resourceIdString);
            resource.assertExecute();
            
            // When the pool id is empty or equals the resource's root pool id, agentIdString is
            // resolved through the resource; any other pool id makes the agent load directly by
            // agentIdString, which must then be a valid UUID.
            Agent agent = null;
            
            // check id of agentPool vs conventional agent id
            AgentPool agentPool = resource.getRootAgentPool();
            // The agent is resolved through the resource when no pool was given or the given
            // pool is the resource's root pool; otherwise it is loaded directly by its id.
            if (StringUtils.isEmpty(agentPoolIdString) || 
                    ((agentPool != null) && 
                     agentPool.getId().toString().equals(agentPoolIdString))) {
                log.trace("Found Agent ID : " + agentIdString);
                agent = resource.resolveAgent(agentIdString);
            }
            else {
                agent = getAgentFactory().getAgentForId(UUID.fromString(agentIdString));
            }
            // The agent needs the execute permission too, whichever way it was found.
            agent.assertExecute();
  
            // Three skip cases are checked in order: component removed from the application, agent
            // offline, process deleted. Each records its reason under "activity.not.needed" and
            // returns CLOSED without creating a child request.
            if (application != null 
                    && !application.getComponentIdSet().contains(component.getId())) { // maybe the component has been removed from the app
                executionContext.setRuntimeProperty("activity.not.needed", "componentNotInApp");
                result = ExecutionStatus.CLOSED;
            }
            else if (!agent.isOnline()) { // skip the activity if the agent is offline
                executionContext.setRuntimeProperty("activity.not.needed", "offline");
                result = ExecutionStatus.CLOSED;
                
                // For FAIL_BUT_CONTINUE and PRE_EXECUTION_CHECK the message is recorded and the
                // context status set to FAULTING while the method still returns CLOSED; any other
                // handling mode, or no application process, only skips.
                ApplicationProcess appProc = request != null ? request.getApplicationProcess() : null;
                if (appProc != null) {
                    if (appProc.getOfflineAgentHandling() == ApplicationProcess.OfflineAgentHandling.FAIL_BUT_CONTINUE
                            || appProc.getOfflineAgentHandling() == ApplicationProcess.OfflineAgentHandling.PRE_EXECUTION_CHECK) { 
                        String message = "Failing activity due to offline agent: " + agent.getName();
                        log.error(message);
                        executionContext.setRuntimeProperty("activity.fault.message", message);
                        
                        executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    }
                }  
            }
            // verify that component process was not deleted
            else if (isProcessGhostedAndNotAttachedToSnapshot(request, componentProcess)) {
                // A deleted process is skipped only when no snapshot pins it; see
                // isProcessGhostedAndNotAttachedToSnapshot.
                executionContext.setRuntimeProperty("activity.not.needed", "componentProcessDeleted");
                result = ExecutionStatus.CLOSED;
            }
            else {
                // Checked before any request is built, so an over-deep nesting fails the activity
                // without queuing a child.
                if (NestedWorkflowHelper.isWorkflowNestedTooDeeply(executionContext)) {                              
                    throw new TranslatableException("No further subprocesses can be started. "
                                                + "Processes cannot start subprocesses beyond a max "
                                                + "depth of %s", new Object[] {NestedWorkflowHelper.MAX_DEPTH});
                }
                
                String environmentIdString = executionContext.
                    getRuntimeProperty("activity.application.environment.id");
                executionContext.setRuntimeProperty("activity.application.environment.id", 
                    environmentIdString);

                // The version is optional; when given, its property sheet definitions are locked
                // for deployment before the request uses them.
                String versionIdString = executionContext.getRuntimeProperty("activity.version.id");
                Version version = null;
                if (versionIdString != null) {
                    UUID versionId = UUID.fromString(versionIdString);
                    version = getVersionFactory().getVersionForId(versionId);
                    FactoryLookup.getVersionFactory().lockVersionPropSheetDefsForDeployment(version);
                    executionContext.setRuntimeProperty("activity.version.id", versionIdString);
                }

                PropertyContext context =
                    getPropertyContextHelper().getPropertyContext(executionContext);
               
                // The continuation must be created before the builder, which carries it so that
                // the child's completion resumes this activity in workflowFinished.
                Continuation continuation = executionContext.continueAt("workflowFinished");
                
                // a process that takes a version needs a usable version here
                if (componentProcess.isTakesVersion()) {
                    if (version == null) {
                        throw new RuntimeException("Component Process: " + componentProcess.getName()
                                        + " run on Component " + component.getName()
                                        + " requires a version to run.");
                    }
                    else if (version.isArchived()) {
                        throw new RuntimeException("Cannot run this process using a version which has been archived.");
                    }
                }

                // The builder records the user set from the request earlier, not the system user.
                ComponentProcessRequestBuilder builder = new ComponentProcessRequestBuilder(
                    getUser(), component, componentProcess, environment, resource);

                // Under an application request the continuation is attached together with that
                // request; otherwise it is set alone. The parent component request is null when
                // the activity runs under an application request.
                if (request != null) {
                    builder.setApplicationProcessRequest(request, continuation);
                }
                else {
                    builder.setContinuation(continuation);
                }
                builder.setParentComponentProcessRequest(compRequest);
                builder.setVersion(version);
                builder.setAgent(agent);

                // Property precedence: values from getProperties(componentProcess) are overwritten
                // by values from the property context. That context path is the activity name for
                // a configured component, or activity name plus "/" plus component name, for
                // example "Deploy/web", matching the per-component subtrees built by
                // getUnfilledProperties.
                Map<String, String> requestProperties = getProperties(componentProcess);

                if (getConfiguredComponent() != null) {
                    requestProperties.putAll(context.getPropertiesByPath(getName()));
                }
                else {
                    requestProperties
                        .putAll(context.getPropertiesByPath(getName() + "/" + component.getName()));
                }
                
                // add resource and agent properties to get extra fields.  Extra properties
                // are most important when they overwrite already existing properties.
                PropertyContext transientContext = 
                    getPropertyContextHelper().mapPropertyContext(component, new HashMap<String, String>());
                // Resource and agent properties are built in a throwaway context for this
                // component and handed to the real context as extra properties, so property
                // resolution can use them.
                getPropertyContextHelper().addResourceAndAgentProperties(
                            transientContext, transientContext.getPropSheet(), resource, agent);
                Map<String, String> props = transientContext.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap();
                context.setExtraProperties(props);
                
                ActivityPropertyHelper propertyHelper =
                    new ActivityPropertyHelper(context, executionContext);

                // Resolution replaces the merged map; values from the iteration may add secure
                // values, collected next.
                requestProperties = propertyHelper.getResolvedProperties(requestProperties, true);

                // Need to check all values in the property map
                // against the request map of secured values
                SecurePropSet secureValues = new SecurePropSet(context.getSecureValues());
                secureValues.addAll(propertyHelper.getIterationSecureValues());

                // A property is marked secure when its value equals any known secure value, even
                // under a different name, or when the process declares that name as a secure
                // property.
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    String name = property.getKey();
                    String value = property.getValue();
                    boolean secure = secureValues.contains(value);

                    // also secure if the property defined at the process level is secure
                    PropDef propDef = componentProcess.getPropSheetDef().getPropDef(name);
                    if (propDef != null) {
                        secure = secure || propDef.isSecure();
                    }

                    builder.setProperty(name, value, secure);
                }

                // The child is one level deeper, so the nesting check in any subprocess it starts
                // counts correctly.
                builder.setDepth(depth + 1);
                // Only queued here; submission happens after the commit below. The builder's id is
                // recorded so workflowFinished and cancel can load the request later.
                queueComponentProcessRequestCreation(executionContext, builder);
                executionContext.setRuntimeProperty("activity.comp.request.id", builder.getId().toString());

                result = ExecutionStatus.EXECUTING;
            }
            // Reached only when no exception occurred; otherwise forceEnd in finally ends the
            // transaction without this commit.
            txman.commit();
        }
        finally {
            // The thread's user is cleared in every case so no request's user stays on this
            // thread.
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        return result;
    }

    protected SecurityUser getUser() {
        return UserLookup.getUser();
    }

    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }

    /**
     * A snapshot on the parent request means the process version is pinned, so it is never
     * reported as deleted; without one, a null or deleted process counts as deleted.
     */
    private boolean isProcessGhostedAndNotAttachedToSnapshot(ApplicationProcessRequest parentRequest,
            ComponentProcess process) {
        if ((parentRequest != null) && (parentRequest.getSnapshot() != null)) {
            return false;
        }
        else {
            if (process == null) {
                return true;
            }
            return process.isDeleted();
        }
    }

    /**
     * Continuation target named in execute, run when the child workflow ends. It returns CLOSED,
     * or the result of super.cancel when the child was canceled; a failure that is not allowed
     * makes it throw. Like execute, it runs in its own transaction.
     */
    public synchronized ExecutionStatus workflowFinished(ExecutionContext executionContext)
            throws Exception {

        ExecutionStatus result = ExecutionStatus.CLOSED;

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            log.debug("Child workflow of RunComponentProcessActivity " + getId() + " COMPLETE");
            
            ComponentProcessRequest compRequest = null;
            PropertyContext thisPropertyContext = null;
            boolean cancelling = false;

            SecurityUser user = null;
            // Remembers the caller's user, works as the system user, and restores the caller in
            // finally even when an exception is rethrown.
            try {
                user = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                
                String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
                UUID compRequestId = UUID.fromString(compRequestIdString);
                compRequest = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);

                String thisPropertyContextIdString = executionContext.getRuntimeProperty("property.context.id");
                UUID thisPropertyContextId = UUID.fromString(thisPropertyContextIdString);
                thisPropertyContext = getDeployRuntimeFactory()
                    .getPropertyContextForId(thisPropertyContextId);

                // map the child's property sheet into this context under a prefix
                PropSheet childPropSheet = compRequest.getContext().getPropSheet();
                String resourceName = compRequest.getResource().getName();
                String actName = getName();
                // For activity "Deploy" on resource "web01" the prefix is "Deploy-web01", so runs
                // of one activity on different resources map to separate groups.
                String prefix = actName + "-" + resourceName;
                txman.getSession().save(
                    new PropertyContextGroupMapping(thisPropertyContext, prefix, childPropSheet));

                // Copying the child's properties into the cached map is controlled by a system
                // setting; the mapping saved above is stored either way.
                if (SystemConfiguration.getInstance().shouldCopyChildPropertiesToParentContext()) {
                    getPropertyContextHelper().addPropertiesToCachedMap(executionContext, childPropSheet, prefix);
                }

                // a trace id means the child workflow actually ran
                UUID traceId = compRequest.getTraceId();
            
                // No trace id with a non-empty "error" property means the child never ran. The
                // parent is flagged, and the method throws unless failure is allowed; if allowed
                // it records "_SYS_FAILURE_CAUGHT" and continues.
                String propertyError = compRequest.getPropSheet().getPropValue("error");
                if (traceId == null && propertyError != null && !propertyError.equals("")) {
                    // if an error property was set
                    setFailurePropertyForParent(executionContext);

                    if (!isAllowFailure()) {
                        throw new Exception("Execution of child workflow failed.");
                    }
                    executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
                }
                else if (traceId != null) {
                    // if a trace ID was set
                    if (compRequest.getResult() == ExecutionResult.FAULTED) {
                        // if a child workflow faulted
                        setFailurePropertyForParent(executionContext);

                        // also mark for failure as needed
                        if (!isAllowFailure()) {
                            throw new Exception("Execution of child workflow failed.");
                        }
                        executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
                    }
                    else if (compRequest.getResult() == ExecutionResult.CANCELED) {
                        // if a child workflow was canceled
                        cancelling = true;
                        
                        // A canceled child is reported as CANCELED, this activity moves to
                        // CANCELING, and the success notification below is skipped.
                        sendChildNotification(thisPropertyContext, compRequest, ExecutionStatus.CLOSED, ExecutionResult.CANCELED);
                        
                        executionContext.setExecutionStatus(ExecutionStatus.CANCELING);
                        result = super.cancel(executionContext);
                    }
                }
                else {
                    log.error("Got completed event without a trace or error property!");
                }
                
                // Also sent after a tolerated failure and after the no-trace-no-error case, since
                // only cancellation sets the flag.
                if (!cancelling) {
                    sendChildNotification(thisPropertyContext, compRequest, ExecutionStatus.CLOSED, ExecutionResult.SUCCEEDED);
                }
            }
            catch (Exception e) {
                // Reports FAULTED only when the request was loaded, because the notification needs
                // its context; the exception is rethrown wrapped and the transaction is not
                // committed.
                if (compRequest != null) {
                    sendChildNotification(thisPropertyContext, compRequest, ExecutionStatus.CLOSED, ExecutionResult.FAULTED);
                }
                throw new Exception(e.getMessage(), e);
            } finally {
                UserLookup.setUser(user);
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        return result;
    }

    /**
     * Every fault is handed to the shared handler built with this class's logger.
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Sets "hasFailures" to "true" on the locked property context. Inside an iterator named, for
     * example, "servers", it also sets "servers/hasFailures" so the iterator's own flag can be
     * queried.
     */
    private void setFailurePropertyForParent(ExecutionContext executionContext) {
        UDTxManagerLookup.get().getSession();

        // get the container property context and set the hasFailures property
        // for future query
        String contextIdString = executionContext.getRuntimeProperty("property.context.id");

        UUID contextId = UUID.fromString(contextIdString);
        PropertyContext context = 
                getDeployRuntimeFactory().getLockedPropertyContextForId(contextId);
        // now, if this is inside an iterator, you have to try to set this in the parent's property list
        String iteratorName = executionContext.getRuntimeProperty("resource.iterator.name");
        if (iteratorName != null) {
            String statusPropertyName = iteratorName + "/" + "hasFailures";
            context.getPropSheet().setPropValue(statusPropertyName, "true");
        }
        
        // set the failure anyway
        context.getPropSheet().setPropValue("hasFailures", "true");
    }

    /**
     * Lets tests drop a Batcher left on the thread when no finally work ran.
     */
    protected void clearBatcherForTest() {
        batcher.set(null);
    }

    /**
     * Loads the child request in a short transaction, cancels the child workflow by its trace id
     * through the registered WorkflowRuntime, then cancels this activity through the superclass;
     * the runtime call is made after that transaction has ended.
     */
    @Override
    protected ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        // get the child workflow from the trace id

        ComponentProcessRequest compRequest;

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
            UUID compRequestId = UUID.fromString(compRequestIdString);
            compRequest = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        if (compRequest != null) {
            UUID traceId = compRequest.getTraceId();
            WorkflowRuntime workflowRuntime = 
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.cancelWorkflow(traceId);
        }

        return super.cancel(executionContext);
    }

    /**
     * Sends an event only when both "child-status-put-url" and "child-status-message" are set on
     * this context; the event carries the child request's context.
     */
    private void sendChildNotification(PropertyContext context, 
            ComponentProcessRequest newCompRequest, 
            ExecutionStatus status,
            ExecutionResult result) {
        
        if (context != null && context.getPropSheet() != null) {
            String childPutUrl = context.getPropSheet().getPropValue("child-status-put-url");
            String childMessage = context.getPropSheet().getPropValue("child-status-message");
            if (childPutUrl != null && childMessage != null) {
                Event startedEvent = new ChildWorkflowNotificationEvent(
                        newCompRequest.getContext(), childPutUrl, childMessage, status, result);
                NotificationService.getInstance().sendEvent(startedEvent);
            }
        }
    }

    /**
     * With a configured component the list holds just that one; otherwise it comes from the
     * nearest ancestor informer. It is computed once, so a later call with another application
     * gets the same components; a copy is returned so callers cannot change the cache.
     */
    public List<Component> getAvailableComponents(Application application) {
        if (components == null) {
            components = new ArrayList<Component>();
            Component component = getConfiguredComponent();
            if (component != null) {
                components.add(component);
            }
            else {
                ComponentInformer informer = getComponentInformer();
                components.addAll(informer.getAvailableComponents(application));
            }
        }

        return new ArrayList<Component>(components);
    }

    /**
     * False when no ancestor informs about components.
     */
    public boolean canInformForMultipleComponents() {
        ComponentInformer informer = getComponentInformer();
        if (informer != null) {
            return informer.canInformForMultipleComponents();
        }
        else {
            return false;
        }
    }

    /** 
     * Must consider previously configured values; if this component process was deleted, 
     * this may not work.
     * This method should only be used with snapshot activities (and not activities with
     * version filtering on them).
     */
    @Deprecated
    public ComponentProcess getComponentProcessForComponent(Component component) {
        // With a configured id the cached latest version is returned for every component;
        // otherwise a lookup by name is made for this component.
        ComponentProcess result;
        
        if (getConfiguredComponentProcessId() != null) {
            result = getComponentProcessLatestVersion();
        }
        else {
            result = getComponentProcessFactory().getComponentProcessForNameByMetadata(
                component, getComponentProcessLatestVersionName());
        }
        
        return result;
    }

    /**
     * Finds the named process for each component, caching results by path pattern. The template
     * pattern is checked first, then the component's own "path/processes/%" pattern. On a miss the
     * metadata lookup result, even null, is stored under the pattern computed last, so for
     * component path "/c/web" the key is "/c/web/processes/%".
     */
    public Map<Component, ComponentProcess> getComponentProcessForComponents(
        List<Component> components) {
        // memoize component processes by path so each path is looked up only once
        String path = null;
        Map<String, ComponentProcess> pathToComponentProcess = new HashMap<String, ComponentProcess>();
        Map<Component, ComponentProcess> componentToComponentProcess = 
            new HashMap<Component, ComponentProcess>();

        for (Component component : components) {
            ComponentProcess componentProcess = null;

            if (component.getComponentTemplate() != null) {
                // Check the component template paths
                path = component.getComponentTemplate().getPath() + "/" + "processes" + "/%";
                componentProcess = pathToComponentProcess.get(path);
            }
            
            if (componentProcess == null) {
                // Check the component paths
                path = component.getPath() + "/" + "processes" + "/%";
                componentProcess = pathToComponentProcess.get(path);
            }

            if (componentProcess == null) {
                // Check metadata search
                componentProcess = getComponentProcessFactory().
                    getComponentProcessForNameByMetadata(component, getComponentProcessLatestVersionName());
                pathToComponentProcess.put(path, componentProcess);
            }

            componentToComponentProcess.put(component, componentProcess);
        }

        return componentToComponentProcess;
    }

    /**
     * The snapshot returns -1 for a path it does not pin, which keeps the source; the same
     * relative version keeps it too, and any other version loads that path at that version. source
     * must be non-null when a snapshot is given.
     */
    private ComponentProcess getComponentProcessSnapshotWants(
        ComponentProcess source,
        Snapshot snapshot) {

        if (snapshot == null) {
            return source;
        }
        else {
            String path = source.getPersistenceData().getPath();
            Integer version = snapshot.getConfigurationVersionForPath(path);
            if (version != -1 &&
                version != source.getPersistenceData().getRelativeVersion()) {
                source = getComponentProcessFactory()
                    .getComponentProcessForPath(path, version);
            }

            return source;
        }
    }

    /**
     * Setters store the id as text; a null id throws a NullPointerException.
     */
    public void setComponentId(UUID id) {
        setProperty("activity.component.id", id.toString());
    }

    public void setComponentProcessId(UUID id) {
        setProperty("activity.componentProcess.id", id.toString());
    }

    /**
     * Each factory accessor asks FactoryLookup on every call; no factory is kept in a field of
     * this serializable activity.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    /**
     * Adds the builder to this thread's batch, which is submitted after the transaction commits.
     */
    private void queueComponentProcessRequestCreation(ExecutionContext context, 
                                                      ComponentProcessRequestBuilder builder) {
        // The first builder queued on a thread creates the Batcher and registers its finally and
        // post-commit work once with this context; later builders on the same thread join that
        // batch until the finally work clears it.
        Batcher b = batcher.get();
        if (b == null) {
            b = new Batcher();
            context.queueFinallyWork(b.getFinallyWork());
            context.queuePostCommitWork(b.getPostCommitWork());
            batcher.set(b);
        }
        // The parent workflow id is taken from the current context before the builder joins the
        // batch.
        builder.setParentWorkflowId(context.getWorkflow().getId());
        b.add(builder);
    }
    
    /**
     * @return the nearest <code>ComponentInformer</code> in this activities ancestors. 
     */
    private ComponentInformer getComponentInformer() {
        // Walks up the parent chain and stops at the first activity that implements
        // ComponentInformer; returns null when no ancestor does.
        ComponentInformer result = null;

        Activity parent = getParentActivity();
        while ((parent != null) && (result == null)) {
            if (parent instanceof ComponentInformer) {
                result = (ComponentInformer)parent;
            }
            else {
                parent = parent.getParentActivity();
            }
        }

        return result;
    }
}

/*
 * Runs a stored component process request in one transaction: it reloads the request by id,
 * switches to the request's user, and creates the completion listeners and an agent request
 * record. It then checks environment execute rights, blackout, approval state, version status, the
 * process's root activity and licensing, builds the root properties and data, and waits for the
 * workflow runtime to create the workflow. After attaching listeners, saving the workflow metadata
 * and notifying a parent application request, it queues the workflow start as post-commit work.
 * Any failure in that part is logged, written to the request's "error" property and answered by
 * completing the listeners after the transaction; the transaction is committed either way and
 * always ended.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.perftrace.UDPerfTracer;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.workflow.CompInventoryWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class ComponentProcessRequestRunner implements Runnable {

    private static final Logger log = Logger.getLogger(ComponentProcessRequestRunner.class);

    /**
     * Only the id is held; the request itself is reloaded inside run's transaction.
     */
    private UUID requestId;

    private final DeployRuntimeFactory deployRuntimeFactory;
    private final CalendarFactory calendarFactory;
    private final AgentRequestRecordFactory agentRequestRecordFactory;

    /**
     * Passed to the workflow as the workflowDepth root property; the one-argument constructor uses
     * 0.
     */
    private final int depth;

    protected ComponentProcessRequestRunner(ComponentProcessRequest request) {
        this(request, 0); // fresh requests have a depth of 0
    }

    protected ComponentProcessRequestRunner(ComponentProcessRequest request, int depth) {
        this.requestId = request.getId();

        // Factories are fetched once here and reused by run.
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.calendarFactory = FactoryLookup.getCalendarFactory();
        this.agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();

        this.depth = depth;
    }

    @Override
    public void run() {
        WorkflowRuntime workflowRuntime = (WorkflowRuntime) ServiceRegistry.getInstance()
                .getInstance(WorkflowRuntime.class);
        TxManager txman = UDTxManagerLookup.get();

        // Begin create workflow transaction
        //
        txman.begin();
        try {
            // Load the request
            //
            ComponentProcessRequest request = deployRuntimeFactory.getComponentProcessRequestWithoutSecurity(requestId);

            // Set the user
            //
            UserLookup.setUser(request.getUser());

            // Create event listeners
            //
            final DeployWorkflowCompletedEventListener listener = new DeployWorkflowCompletedEventListener(request
                    .getContinuation(), request);
            final NotificationWorkflowCompletedEventListener notificationListener = new NotificationWorkflowCompletedEventListener(
                    request);

            // The agent record is created before any validation, so it exists even when a check
            // below fails.
            agentRequestRecordFactory.createAgentRequestRecord(request.getAgent().getId(), request.getId());

            // Create the workflow
            //
            try {
                ComponentProcess componentProcess = request.getComponentProcess();
                Component component = request.getComponent();
                Environment environment = request.getEnvironment();
                Resource resource = request.getResource();
                Version version = request.getComponentVersion();

                environment.assertExecute();
                // Permission and blackout failures throw into the catch below, which records the
                // error instead of creating a workflow.
                calendarFactory.assertEnvironmentNotInBlackout(environment);

                Approval approval = request.getApproval();
                // An unfinished approval always stops the request; if it has not failed, its
                // approval workflow is cancelled first. A finished approval lets the request
                // continue.
                if (approval != null && approval.isFinished() == false) {
                    if (approval.isFailed() == false) {
                        ActivityTrace approvalTrace = getWorkflowFactory().getActivityTraceForApproval(approval);
                        workflowRuntime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
                    }
                    throw new IllegalStateException("The approval process for request " + request + " is not finished.");
                }

                // With no component version the status check is skipped.
                if (version != null && environment.canAcceptVersion(version) == false) {
                    throw new IllegalStateException("Version " + version.getName()
                            + " has not achieved the statuses necessary to be deployed to this environment.");
                }

                // Build the activity graph from the component process model
                //
                ActivityGraph graph = componentProcess.getActivityGraph();

                Activity rootActivity = graph.getRootActivity();
                // A process whose graph has no root activity fails here, before any property is
                // built.
                Check.nonNull(rootActivity, "Component Process has no steps!");

                PropertyContext context = request.getContext();
                Properties rootProperties = new Properties();
                // These properties identify the request, context, process, component, environment,
                // resource and agent to the workflow; activity.version.id is present only when a
                // version is set.
                rootProperties.setProperty("activity.comp.request.id", request.getId().toString());
                rootProperties.setProperty("property.context.id", context.getId().toString());
                rootProperties.setProperty("activity.componentProcess.id", componentProcess.getId().toString());
                rootProperties.setProperty("activity.component.id", component.getId().toString());
                if (version != null) {
                    rootProperties.setProperty("activity.version.id", version.getId().toString());
                }
                rootProperties.setProperty("activity.application.environment.id", environment.getId().toString());
                rootProperties.setProperty("activity.resource.id", resource.getId().toString());
                Agent agent = request.getAgent();
                rootProperties.setProperty("agent.id", agent.getId().toString());
                rootProperties.setProperty("activity.resource.id", resource.getId().toString());
                rootProperties.setProperty("working.dir", componentProcess.getDefaultWorkingDir());

                rootProperties.setProperty("workflowDepth", String.valueOf(depth));

                // Licensing is checked before creation, so an unlicensed server or agent gets no
                // workflow.
                LicenseServiceLookup.getLicenseService().assertServerLicensed();
                LicenseServiceLookup.getLicenseService().assertAgentsLicensed(requestId, agent);

                if (log.isDebugEnabled()) {
                    log.debug("Starting a component process for activity " + rootActivity.getName());
                }

                Map<String, Serializable> rootData = new HashMap<String, Serializable>();
                // The context's resolution map and secure values travel to the workflow wrapped in
                // SecurePropMap and SecurePropSet.
                rootData.put("propertyResolutionMap", new SecurePropMap(context.getPropertyResolutionMap()));
                rootData.put("secureValueSet", new SecurePropSet(context.getSecureValues()));

                final UDPerfTracer tracer = UDPerfTracerLookup.get();
                tracer.willCreateWorkflow(request.getId());
                // future.get blocks until creation finishes, and an exception it throws lands in
                // the catch below; the tracer calls bracket the creation with the request id and
                // resulting trace id.
                Future<WorkflowMetadata> future = workflowRuntime.createWorkflow(graph, rootProperties, rootData);
                WorkflowMetadata workflowMetadata = future.get();
                final UUID traceId = workflowMetadata.getWorkflowTraceId();
                tracer.didCreateWorkflow(request.getId(), traceId);

                // Add various event listeners.
                //
                workflowRuntime.addWorkflowEventListener(traceId, listener);
                // Listeners are attached by trace id once creation has finished.
                workflowRuntime.addWorkflowEventListener(traceId, notificationListener);

                WorkflowEventListener inventoryListener = new CompInventoryWorkflowCompletedEventListener(request);
                workflowRuntime.addWorkflowEventListener(traceId, inventoryListener);

                // Save the workflow metadata so we can start the workflow later.
                //
                request.setWorkflowMetadata(workflowMetadata);

                // Check to see if we are a child request of another application process request.  If so,
                // send an initial notification to its child-status-put-url indicating that we are
                // executing.
                //
                // Notify the top level application process request only if it has not been deleted
                //
                ApplicationProcessRequest parentRequest = null;
                if (request.getParentRequest() != null) {
                    // The parent is fetched again by id, and the notification below is sent only
                    // when that lookup returns a request.
                    parentRequest = deployRuntimeFactory.getApplicationProcessRequest(request.getParentRequest().getId());
                }
                if (parentRequest != null) {
                    PropertyContext parentContext = parentRequest.getContext();
                    String childPutUrl = parentContext.getPropSheet().getPropValue("child-status-put-url");
                    String childMessage = parentContext.getPropSheet().getPropValue("child-status-message");
                    // Both properties must be present on the parent's sheet; if either is missing,
                    // no EXECUTING notification is sent.
                    if (childPutUrl != null && childMessage != null) {
                        Event startedEvent = new ChildWorkflowNotificationEvent(request.getContext(), childPutUrl,
                                childMessage, ExecutionStatus.EXECUTING, ExecutionResult.NONE);
                        NotificationService.getInstance().sendEvent(startedEvent);
                    }
                }

                // startWorkflow logs a failure rather than rethrowing it, and abandonWorkflow
                // completes both listeners with null.
                WorkflowStarter starter = new WorkflowStarter() {
                    @Override
                    void startWorkflow() {
                        try {
                            workflowRuntime.startWorkflow(traceId);
                        }
                        catch (Exception e) {
                            log.error("Error starting workflow: " + e.getMessage(), e);
                        }
                    }

                    @Override
                    void abandonWorkflow() {
                        // Make sure that the workflow event listeners get
                        // notified so they can clean stuff up.
                        listener.onCompleted(null);
                        notificationListener.onCompleted(null);
                    }
                };

                // queue post-commit stuff
                //
                txman.queuePostCommitWork(starter.getPostCommitWork());
                // Start and abandon are handed to the transaction manager, so the workflow is
                // started only as post-commit work.
                txman.queueFinallyWork(starter.getFinallyWork());
            }
            catch (Exception e) {
                // Any failure from loading the process onward is logged and its message translated
                // into the request's "error" property, which the commit below persists.
                log.error("Error starting workflow: " + e.getMessage(), e);
                request.getPropSheet().setPropValue(
                        "error",
                        TranslateUtil.getInstance().getValue("Error starting workflow: %s",
                                new Object[] { e.getMessage() }));
                // No workflow will run, so the listeners are told of completion once this
                // transaction has ended, as abandonWorkflow does.
                txman.queueFinallyWork(() -> {
                    // Completing both listeners with null mirrors abandonWorkflow, since no
                    // workflow will start.
                    listener.onCompleted(null);
                    notificationListener.onCompleted(null);
                });
            }

            // Commit DB and do post transaction work
            //
            txman.commit();
        }
        finally {
            // Ends the transaction whether the load, the checks or the commit succeeded or threw.
            txman.end();
        }
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}

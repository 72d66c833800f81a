/*
 * Turns a stored application process request into a running workflow. run reloads the request by
 * id, switches to the requesting user, runs the snapshot, license, permission, approval and
 * start-condition checks, then creates the workflow, attaches two completion listeners and stores
 * the workflow metadata on the request, all in one transaction with flushing delayed to commit. A
 * failure in that phase is saved as the request's "error" property rather than thrown. Only once
 * the transaction has ended is the workflow started; if setup failed or the commit hit a
 * constraint violation, the listeners are called directly instead.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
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
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessInventoryChange;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.workflow.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.rest.inventory.InventoryResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.exception.ConstraintViolationException;

/**
 * This runner class is responsible for starting deployment workflows.
 *
 */
public class ApplicationProcessRequestRunner implements Runnable {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log =
        Logger.getLogger(ApplicationProcessRequestRunner.class);

    /**
     * Separate logger named "workflow-perf"; its creation and start messages are formatted only
     * when trace level is enabled for it.
     */
    private static final Logger workflowPerfTracer = Logger.getLogger("workflow-perf");

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * Request ID
     */
    private UUID requestId;

    /**
     * Factories
     */
    private final DeployRuntimeFactory deployRuntimeFactory;
    /**
     * Used only for the blackout check.
     */
    private final CalendarFactory calendarFactory;
    /**
     * Used to write one agent request record per affected agent at the start of setup.
     */
    private final AgentRequestRecordFactory agentRequestRecordFactory;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    /**
     * Constructor for ApplicationProcessRequestRunner.
     */
    protected ApplicationProcessRequestRunner(ApplicationProcessRequest request) {
        // Only the id is kept. run loads the request again inside its own transaction, so the
        // checks see the stored state at run time, not the object passed in here.
        this.requestId = request.getId();

        // initialize factories
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        calendarFactory = FactoryLookup.getCalendarFactory();
        agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();
    }

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        UDPerfTracer tracer = null;
        WorkflowRuntime workflowRuntime =
            (WorkflowRuntime) ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        // Set only after the workflow is created. runWorkflow turns true only later than that, so
        // startWorkflow never gets a null id.
        UUID traceId = null;
        boolean runWorkflow = false;
        boolean isDuplicateRequestFound = false;
        // Both listeners are assigned before the error-recording try. Any failure earlier than
        // that escapes run, so the fallback branch at the end never meets them unassigned.
        DeployWorkflowCompletedEventListener listener;
        NotificationWorkflowCompletedEventListener notificationListener;

        TxManager txman = UDTxManagerLookup.get();
        // FlushMode.COMMIT holds back the session's writes until commit, so database constraint
        // errors from this setup surface at txman.commit, where the duplicate-request handler
        // catches them.
        txman.forceBegin();
        txman.getSession().setFlushMode(FlushMode.COMMIT);
        try {

            // The request is loaded as the system user. The finally clears that user even if the
            // load throws, so the system identity is not left in place after a failed load.
            UserLookup.setUser(UserLookup.getSystemUser());

            ApplicationProcessRequest request;
            try {
                // get app process request
                request = deployRuntimeFactory.getApplicationProcessRequest(requestId);
            }
            finally {
                UserLookup.setUser(null);
            }

            // From here on, work runs as the requesting user. assertRead and resolveVersions sit
            // outside the error-recording try, so a failure in either escapes run with no error
            // property saved and neither listener called.
            UserLookup.setUser(request.getUser());

            // if we cannot read the process request, then throw.
            request.assertRead();

            // Before anything else, resolve the versions.
            request.resolveVersions();

            // Built before any check so the request can still be completed through them when a
            // later check fails.
            listener = new DeployWorkflowCompletedEventListener(null, request);
            notificationListener = new NotificationWorkflowCompletedEventListener(request);
            
            try {
                assertHasSnapshotIfRequired(request);

                // The agent records join the same transaction. Because the commit below runs even
                // after a failed check, they are saved whether or not the workflow is created.
                Set<Agent> affectedAgents = request.getAffectedAgents();
                for (Agent agent : affectedAgents) {
                    agentRequestRecordFactory.createAgentRequestRecord(agent.getId(), request.getId());
                }

                // ensure UCD is licensed
                LicenseServiceLookup.getLicenseService().assertServerLicensed();

                //Get the agents of this request that need licenses.
                Set<Agent> agentsNeedingLicenses = request.getAgentsNeedingLicenses();
                // Copied into a List because assertAgentsLicensed takes one. The two false
                // arguments are that method's requireVM and requireZ flags.
                List<Agent> agents = new ArrayList<Agent>(agentsNeedingLicenses);

                LicenseServiceLookup.getLicenseService().assertAgentsLicensed(requestId, false, agents, false);

                // get workflow from app process
                Application application = request.getApplication();
                Environment environment = request.getEnvironment();
                ApplicationProcess applicationProcess = request.getApplicationProcess();
                Snapshot snapshot = request.getSnapshot();

                // assert that we can execute in environment
                environment.assertExecute();

                // verify that there is an approved approval if necessary
                Approval approval = request.getApproval();
                if (approval != null) {
                    if (!approval.isFinished()) {
                        // cancel the approval workflow (if it isn't failed,
                        // in which case we don't need to cancel it)
                        if (!approval.isFailed()) {
                            ActivityTrace approvalTrace =
                                getWorkflowFactory().getActivityTraceForApproval(approval);
                            // The approval's own workflow is cancelled before the request is
                            // refused, unless the approval already failed. Either way the request
                            // does not start.
                            workflowRuntime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
                        }

                        throw new IllegalStateException("The approval process for request "
                            + request + " is not finished.");
                    }
                }

                // Any failure here arrives already wrapped as "The process could not start: ..."
                // and is recorded by the catch blocks below.
                assertStartConditionsAreMet(request);

                // set properties for the new workflow
                // resolve the workflow to use
                ActivityGraph graph = applicationProcess.getActivityGraph();

                // verify that we have a root activity
                Activity rootActivity = graph.getRootActivity();
                Check.nonNull(rootActivity, "application process root activity");

                PropertyContext context = request.getContext();

                // set the initial props
                Properties rootProperties = new Properties();
                // Activities of the new workflow find the property context, request, process,
                // application and environment through these ids. activity.snapshot.id is absent,
                // not empty, when there is no snapshot.
                rootProperties.setProperty("property.context.id", context.getId().toString());
                rootProperties.setProperty("activity.app.request.id", request.getId().toString());
                rootProperties.setProperty("activity.applicationProcess.id", applicationProcess
                        .getId().toString());
                rootProperties.setProperty("activity.application.id", application.getId()
                        .toString());

                if (snapshot != null) {
                    rootProperties.setProperty("activity.snapshot.id", snapshot.getId().toString());
                }
                rootProperties.setProperty("activity.application.environment.id", environment
                        .getId().toString());
                // Computed before updateDesiredInventory runs further down, so this text holds the
                // environment's desired inventory as it was before this request's changes.
                rootProperties.setProperty("desired.inventory.snapshot",
                        new InventoryResource().getDesiredInventoryForEnvironmentForRequest(
                                environment).toString());

                // Guarded so the root activity's JSON is only built when debug logging is on.
                if (log.isDebugEnabled()) {
                    log.debug("Starting an application process for activity "
                            + ActivityResource.getInstance().toJSON(rootActivity));
                }

                // The resolved properties and secure values travel as root data, wrapped in
                // SecurePropMap and SecurePropSet rather than written into the plain Properties.
                Map<String, Serializable> rootData = new HashMap<>();
                rootData.put("propertyResolutionMap", new SecurePropMap(context
                    .getPropertyResolutionMap()));
                rootData.put("secureValueSet", new SecurePropSet(context.getSecureValues()));

                tracer = UDPerfTracerLookup.get();
                tracer.willCreateWorkflow(requestId);

                Future<WorkflowMetadata> future =
                    workflowRuntime.createWorkflow(graph, rootProperties, rootData);
                // Blocks until the runtime has created the workflow. An interrupt or a failed
                // creation lands in the generic catch and becomes the request's error.
                WorkflowMetadata workflowMetadata = future.get();
                traceId = workflowMetadata.getWorkflowTraceId();

                tracer.didCreateWorkflow(request.getId(), traceId);
                if (workflowPerfTracer.isTraceEnabled()) {
                    workflowPerfTracer.trace(String.format("workflow created: requestId=%s, traceId=%s", requestId, traceId));
                }
                
                // Listeners are attached after creation but before the workflow is started at the
                // end of run, so its completion reaches them.
                workflowRuntime.addWorkflowEventListener(traceId, listener);
                workflowRuntime.addWorkflowEventListener(traceId, notificationListener);

                // For any process whose inventory management type is not ADVANCED, the desired
                // inventory is changed here, when the workflow is created and before it runs.
                if (!applicationProcess.getInventoryManagementType().equals(ApplicationProcess.InventoryManagementType.ADVANCED)) {
                    updateDesiredInventory(request, applicationProcess);
                }

                // set the workflow Id for the request and save the workflow
                request.setWorkflowMetadata(workflowMetadata);

                // Queued in the session and written only at the commit below, because of the
                // COMMIT flush mode.
                txman.getSession().update(request);

                // Set as the last step, so an exception anywhere above leaves it false and the
                // request is completed through the listeners instead of started.
                runWorkflow = true;
            }
            catch (TranslatableException e) {
                // TranslatableException already carries a translated message, so that text is
                // used; any other exception falls back to its localized message. In both cases the
                // text is saved as the request's "error" property by the commit below.
                log.error("Error starting workflow: " + e.getMessage(), e);
                request.getPropSheet().setPropValue("error", TranslateUtil.getInstance().getValue(
                    "Error starting workflow: %s", e.getTranslatedMessage()));
            }
            catch (Exception e) {
                log.error("Error starting workflow: " + e.getMessage(), e);
                request.getPropSheet().setPropValue(
                    "error",
                    TranslateUtil.getInstance().getValue("Error starting workflow: %s",
                        e.getLocalizedMessage()));
            }

            try {
                // The commit runs whether or not setup failed, so the error property and agent
                // records are kept. A ConstraintViolationException here is read as a duplicate
                // request: nothing is started, and the error is written in a fresh transaction
                // because this commit did not go through.
                txman.commit();
            }
            catch (ConstraintViolationException e) {
                log.error("Duplicate process requests made");
                runWorkflow = false;
                isDuplicateRequestFound = true;
            }
        }
        finally {
            // Closes the first transaction on every path, including when an exception escapes run.
            txman.forceEnd();
        }

        if (isDuplicateRequestFound) {
            txman.forceBegin();
            try {
                // The request is loaded again inside the new transaction, since the object from
                // the failed commit belongs to the ended one.
                ApplicationProcessRequest request = deployRuntimeFactory.getApplicationProcessRequest(requestId);
                request.getPropSheet().setPropValue("error", TranslateUtil.getInstance().getValue(
                    "Error starting workflow: duplicate process requests made"));

                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }

        // Starting happens after the request and its workflow metadata are committed and the
        // transaction is closed. A failure to start or to send the notification is only logged; no
        // error property is saved for it.
        if (runWorkflow) {
            try {
                workflowRuntime.startWorkflow(traceId);
                if (workflowPerfTracer.isTraceEnabled()) {
                    workflowPerfTracer.trace(String.format("workflow started: traceId=%s", traceId));
                }
                Event event = new ApplicationProcessRequestStartNotificationEvent(requestId);
                NotificationService.getInstance().sendEvent(event);
            } catch (Exception e) {
                log.error("Error starting workflow: " + e.getMessage(), e);
            }
        }
        else {
            // With no workflow to report completion, both listeners are called with null so the
            // request is still brought to an end. This covers both a failed setup and a duplicate.
            listener.onCompleted(null);
            notificationListener.onCompleted(null);
        }
    }

    /**
     * Runs the checks in a fixed order: blackout, approval, online agents (only when the process
     * asks for a pre-execution check), version gates, then base resources. The first failure stops
     * the rest. Every failure is rethrown as a TranslatableException that keeps the original as
     * its cause, using the translated message when there is one and the localized message
     * otherwise.
     */
    private void assertStartConditionsAreMet(ApplicationProcessRequest request) {

        ApplicationProcess applicationProcess = request.getApplicationProcess();
        try {
            assertNoBlackout(request);
            assertApprovalIsFinished(request);
            if (ApplicationProcess.OfflineAgentHandling.PRE_EXECUTION_CHECK == applicationProcess.getOfflineAgentHandling()) {
                assertAllAgentsOnline(request);
            }
            assertVersionsPassGates(request);
            assertEnvironmentHasResources(request);
        }
        catch (TranslatableException e) {
            throw new TranslatableException("The process could not start: %s", e, e
                .getTranslatedMessage());
        }
        catch (Exception e) {
            throw new TranslatableException("The process could not start: %s", e, e
                .getLocalizedMessage());
        }

    }

    /**
     * Sorts changes by component id in that id's natural order, so they are applied in one fixed
     * order whatever order the process returns them in. Changes for the same component compare
     * equal and keep their relative order, because Collections.sort is stable.
     */
    private class InventoryChangeComparator implements Comparator<ApplicationProcessInventoryChange> {
    	
    	@Override
    	public int compare(ApplicationProcessInventoryChange change1, ApplicationProcessInventoryChange change2) {
    		return change1.getComponentId().compareTo(change2.getComponentId());
    	}
    }
    
    /**
     * Checks to see if the process is currently under a blackout.  If it is then
     * it throws an exception to prevent it running
     * @param request The process request
     * @throws an exception if the environment is under a blackout

     */
    void assertNoBlackout(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        calendarFactory.assertEnvironmentNotInBlackout(environment);
    }

    private void assertAllAgentsOnline(ApplicationProcessRequest request) {
        // Collects every offline agent before failing, so one message names them all. For example,
        // offline agents a and b give "The following agents are offline: a, b". The name order
        // follows HashSet iteration and is not fixed.
        Set<Agent> offendingAgents = new HashSet<Agent>();
        Set<Agent> agents = request.getAffectedAgents();
        for (Agent agent : agents) {
            if (!agent.isOnline()) {
                offendingAgents.add(agent);
            }
        }
        if (offendingAgents.size() > 0) {
            String offendingAgentNames = "";
            boolean first = true;
            for (Agent agent : offendingAgents) {
                if (!first) {
                     offendingAgentNames += ", ";
                }
                first = false;
                offendingAgentNames += agent.getName();

            }
            throw new IllegalStateException("The following agents are offline: " + offendingAgentNames);
        }
    }

    private void assertApprovalIsFinished(ApplicationProcessRequest request) throws Exception {
        Approval approval = request.getApproval();
        if (approval != null) {
            if (!approval.isFinished()) {
                // cancel the approval workflow (if it isn't failed,
                // in which case we don't need to cancel it)
                if (!approval.isFailed()) {
                    // Cancels the approval's workflow unless the approval already failed, then
                    // refuses the request in both cases.
                    ActivityTrace approvalTrace =
                        getWorkflowFactory().getActivityTraceForApproval(approval);
                    WorkflowRuntime workflowRuntime =
                        (WorkflowRuntime) ServiceRegistry.getInstance().getInstance(
                            WorkflowRuntime.class);
                    workflowRuntime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
                }

                throw new IllegalStateException("The approval process for request "
                    + request + " is not finished.");
            }
        }

    }

    void assertHasSnapshotIfRequired(ApplicationProcessRequest request) {
        // The request is refused only when the environment demands a snapshot and none is set.
        // Without that flag a missing snapshot is allowed.
        if (request.getEnvironment().isRequireSnapshot()
                && request.getSnapshot() == null) {
            throw new IllegalStateException("This environment requires " +
                    "a snapshot for all deployments.");
        }
    }

    private void assertVersionsPassGates(ApplicationProcessRequest request) {

        Environment environment = request.getEnvironment();
        Snapshot snapshot = request.getSnapshot();
        // The request's versions are copied into a new list before the snapshot's versions are
        // added. A version in both lists is simply tested twice, and the first one the environment
        // refuses ends the check with its component and version name.
        List<Version> versionList = new ArrayList<Version>(request.getVersionList());
        if (snapshot != null) {
            versionList.addAll(snapshot.getVersionList());
        }

        for (Version version : versionList) {
            if (!environment.canAcceptVersion(version)) {
                throw new IllegalStateException(version.getComponent().getName()
                        + " version " + version.getName()
                        + " has not achieved the statuses"
                        + " necessary to be deployed to this environment.");
            }
        }
    }

    private void assertEnvironmentHasResources(ApplicationProcessRequest request) {
        // requireBaseResources decides whether an environment without base resources is refused;
        // when it returns false, an empty environment passes.
        if (request.requireBaseResources() && request.getEnvironment().getBaseResources().isEmpty()) {
            throw new
            TranslatableException(
            		"This environment does not have any resources added to it. Add at least one base resource on the main environment page before requesting a process on it.");
        }
    }

    /**
     * Sorts the process's inventory changes for this application by component id, in place. It
     * then hands each change, in that order, the request and the same desired-inventory list of
     * the environment.
     */
    @SuppressWarnings("unchecked")
	private void updateDesiredInventory(ApplicationProcessRequest request,
			ApplicationProcess applicationProcess) {

        List<ApplicationProcessInventoryChange> inventoryChanges = applicationProcess.getInventoryChanges(request.getApplication());
        Environment environment = request.getEnvironment();
        List<DesiredInventoryEntry> desiredInventoryEntries = environment.getDesiredInventory();

        Collections.sort(inventoryChanges, new InventoryChangeComparator());
        
        for (ApplicationProcessInventoryChange change : inventoryChanges) {
            change.updateInventory(request, desiredInventoryEntries);
        }

    }
    
    /**
     * Looked up on each call rather than kept in a field like the other factories. It is needed
     * only when an unfinished approval has to be cancelled.
     */
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
